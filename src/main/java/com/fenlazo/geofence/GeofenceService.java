package com.fenlazo.geofence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The Geofence Service.
 * The service listens for intents containing locations from GPS or the network,
 * keeps track of the user's location relative to all installed geofences
 * and fires intents when the user triggers geofences by entering or exiting them
 */
public class GeofenceService extends Service {
    /** GPS timeout notes:
     * 
     * GPS_INITIAL_TIMEOUT stops GPS locates after this amount of time if nothing exceptional occured
     * GPS_EXTENDED_TIMEOUT stops GPS locates after this much time when a border crossing occured
     * TIME_TILL_STATIONARY is the time a fine locate must stay near the last stationary location
     *   before we decide that someone is 'stationary'
     * 
     * mNextGPSTime is the next time at which we will start GPS locates.  After failed GPS attempts,
     * the next attempt is delayed by 4 minutes per failure.  
     */
    private static final long GPS_INITIAL_TIMEOUT = 65 * 1000;
    private static final long GPS_EXTENDED_TIMEOUT = 45 * 1000;
    private static final int TIME_TILL_STATIONARY = 75 * 1000;
    /**
     * The period between failed GPS attempts.
     * The more failed gps attempts that occur, the longer we wait
     * before starting another GPS location
     */
    private static final int PERIOD_BETWEEN_FAILED_GPS_ATTEMPTS = 4 * 60 * 1000;
    /** The maximum delay between GPS attempts */
    private static final int MAX_FAILED_GPS_ATTEMPT_WAIT = 30 * 60 * 1000;
    /** Number of failed gps attempts before labelling GPS a dud for a while */
    private static final int MAX_FAILED_GPS_ATTEMPTS = 3;
    /** Reasonable accuracy for a location to have */
    static final int REASONABLE_GPS_ACCURACY = 129;
    private static final String DB_NAME = "Geofences";
    private static final String ACTION_NETWORK_LOCATION_RECEIVED =
        "fenlazo.intent.action.NETWORK_LOCATION_RECEIVED";
    private static final String ACTION_GPS_LOCATION_RECEIVED =
        "fenlazo.intent.action.GPS_LOCATION_RECEIVED";
    private static final String ACTION_GPS_TIMEOUT =
        "fenlazo.intent.action.GPS_TIMEOUT";
    private static final String ACTION_LOCATE_GPS =
        "fenlazo.intent.action.LOCATE_GPS";
    static final String ACTION_START_MAIN_SERVICE =
        "fenlazo.intant.action.START_MAIN_SERVICE";
    private static final String PROPERTIES_NAME = "GeoProperties";
    private static final String PROPERTY_ENABLED = "enabled";
    private static final String PROPERTY_GPS_TIMEOUT = "gps_timeout";
    static final String TAG = "Geofence";
    /** The time at which we will next attempt to get a GPS location */
    private long mNextGPSTime;
    private HashMap<Long, MutableGeofence> mGeofences = new HashMap<Long, MutableGeofence>();
    private HashMap<String, IntentHandler> mIntentHandlers;
    private SQLiteOpenHelper mDbHelper;
    private PendingIntent mNetworkLocationReceivedIntent;
    private PendingIntent mGPSLocationReceivedIntent;
    private PendingIntent mStartGPSIntent;
    private PendingIntent mGPSTimeoutIntent;
    private boolean mEnabled;
    private SharedPreferences mPrefs;
    /** True if we were able to get a fine ACC location */
    private boolean mFoundGPS;
    /** The last place we were stationary */
    private Location mLastStationaryLocation;
    /** Number of failed attempts to get a GPS location */
    int mNumFailedGPS;
    /** The time at which our last GPS attempt failed */
    long mLastFailedGPSTime;
    
    /**
     * Create a geofence.
     * @param spec The parameters for the geofence.
     * @param action The intent to fire on a border event.
     * @param callbackClass The class to fire borders events to.
     * @return The new geofence.
     */
    public synchronized Geofence createGeofence(GeofenceSpec spec, String action, Class<?> callbackClass) {
        // The id given here is not kept; the returned geofence carries the row id from the insert.
        Geofence g = new Geofence(0L, spec, null, 0, action, new ComponentName(this, callbackClass));
        MutableGeofence mg = saveNewGeofence(g);
        mGeofences.put(mg.getId(), mg);
        // true starts network locates for the new geofence. Deletion passes false, so it only
        // stops or keeps what is running.
        updateBackgroundState(true);
        // A copy is returned, so callers never hold the stored mutable instance.
        return new Geofence(mg);
    }

    /**
     * Delete geofence g.
     * Throws if you attempt to delete a geofence which hasn't been added.
     * @param g The geofence to delete.
     * @throws IllegalArgumentException If g isn't in our database or weren't created by this service.
     */
    public void delete(Geofence g) throws IllegalArgumentException {
        deleteById(g.getId());
    }

    /**
     * Delete the geofence with id id from the system.
     * Throws if you attempt to delete a geofence which hasn't been added.
     * @param id The id of the geofence to delete.
     * @throws IllegalArgumentException If g isn't in our database or weren't created by this service.
     */
    public synchronized void deleteById(long id) throws IllegalArgumentException {
        // The database delete comes first, so if it throws, the map entry stays and the background
        // state is unchanged.
        deleteFromDb(id);
        mGeofences.remove(id);
        updateBackgroundState(false);
    }

    /**
     * Delete the given geofence from the database.
     * Throws if it is not in the database.
     * @param id The id of the geofence to delete from the database.
     * @throws IllegalArgumentException If id is not in the database.
     */
    private void deleteFromDb(long id) throws IllegalArgumentException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String[] args = new String[] {"" + id};
            // Attempt to delete the geofence with the right id.
            // We throw if no geofence with this id exists.
            if (db.delete("Geofence", "id = ?", args) == 0) {
                // Throwing before setTransactionSuccessful makes endTransaction roll back.
                throw new IllegalArgumentException("no geofence with id " + id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Disable the service.  This causes the service to be turned off,
     * even if you already have installed geofences.
     */
    public synchronized void disable() {
        setEnabled(false);
        updateBackgroundState(false);
    }

    /**
     * Enable the service.  This causes the installed geofences
     * to be actively watched.
     */
    public synchronized void enable() {
        // Enabling twice does nothing, while disable always persists the flag and runs the stop
        // path.
        if (!mEnabled) {
            setEnabled(true);
            updateBackgroundState(true);
        }
    }
   
    /**
     * Find the geofence with the given id.
     * @param id The id to find
     * @return A copy of the geofence with the given id.
     */
    public synchronized Geofence findGeofence(long id){
        return new Geofence(getMutableGeofenceById(id));
    }
   
    /**
     * @return All geofences that have been installed.
     */
    public synchronized ArrayList<Geofence> getAllGeofences() {
        // Make a copy of the geofences, because we don't return mutable geofences
        ArrayList<Geofence> l = new ArrayList<Geofence>(mGeofences.size());
        for (MutableGeofence g : mGeofences.values()) {
            l.add(new Geofence(g));
        }
        return l;
    }

    /**
     * Request a future gps time.
     * This request will cause GPS to be turned on at the requested time.
     * @param nextTime The lowest time at which we should first try to get
     * a GPS location. Note that other logic may cause this
     * this value to be ignored and a later time used.
     */
    private synchronized void requestFutureGPSLocation(long nextTime) {
        long now = System.currentTimeMillis();
        // Callers pass 1000, a time long in the past, so max becomes now and the attempt is
        // scheduled as soon as the failure delay allows. Example: two failures, the last at T,
        // give a delay of 8 minutes, so the alarm is set for max(now, T + 8 min). Eight or more
        // failures hit the 30 minute cap.
        long max = Math.max(now, nextTime);
        // Linearly increase the time before we retry the GPS:
        // 4 minutes per failed attempt, capped at 30 minutes
        long gpsFailureDelay = Math.min(MAX_FAILED_GPS_ATTEMPT_WAIT, mNumFailedGPS * PERIOD_BETWEEN_FAILED_GPS_ATTEMPTS);
        // The next gps attempt is no earlier than the computed delay after the last failed attempt
        long delayedTime = Math.max(max, mLastFailedGPSTime + gpsFailureDelay);
        // Reschedule if the pending attempt is in the past or later than the new one
        if (now > mNextGPSTime || delayedTime < mNextGPSTime) {
            // A pending attempt is replaced only when it already lies in the past (or was cleared
            // to 0) or when the new time is earlier. Repeated requests therefore never push a
            // scheduled attempt later.
            mNextGPSTime = delayedTime;
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            am.set(AlarmManager.RTC_WAKEUP, delayedTime, mStartGPSIntent);
        }
    }

    /**
     * Fetch the geofence with the given ID, returning null if no
     * geofence with the given id is in the system.
     * @param id The id of the geofence to find.
     * @return The geofence with the given id, as a mutable geofence as we store internally.
     */
    private MutableGeofence getMutableGeofenceById(long id) {
        return mGeofences.get(id);
    }

    /**
     * Handle the new location.
     * @param loc The location we just received.
     */
    private synchronized void handleLocation(Location loc) {
        Log.d(TAG, "GeofenceService - handleLocation from " + loc.getProvider());
        if (isEnabled()) {
            // Fine accuracy depends on the provider that produced the location, not on the
            // accuracy reported in it.
            boolean isFineAcc = isFineAccLocate(loc);
            boolean wantGPS = false;
            boolean isStationary = false;
            boolean stationaryTimedout = false;
            boolean extendGPS = false;
            if (isFineAcc) {
                // A fine acc locate means GPS works; reset the failure count.
                // Note: fine acc by no means implies this location is good.
                mFoundGPS = true;
                mNumFailedGPS = 0;
                if (mLastStationaryLocation == null) {
                    // The first fine locate after GPS starts becomes the reference, so it counts
                    // as stationary at distance 0 but cannot time out yet.
                    mLastStationaryLocation = loc;
                }
                // Our stationary detection is very rudimentary, that's all we need for now.
                // Find if we are getting new locations less than
                // 30 meters from the last place stationary.
                isStationary = loc.distanceTo(mLastStationaryLocation) < 30;
                // We have been stationary for too long if the current locate is more than
                // TIME_TILL_STATIONARY after the last stationary location
                stationaryTimedout = isStationary && (loc.getTime() > (mLastStationaryLocation.getTime() + TIME_TILL_STATIONARY));
                // If we moved, this location becomes the new stationary reference
                if (!isStationary) mLastStationaryLocation = loc;
            }
            for (MutableGeofence mg: mGeofences.values()) {
                BorderEvent e = mg.eventForLocation(loc, isFineAcc);
                // e is null when the locate produces no event, but onNewLocate still runs for
                // every geofence, and any true result keeps or requests GPS.
                if (mg.onNewLocate(loc, isFineAcc, e)) {
                    wantGPS = true;
                }
                if (e != null) {
                    // Any real crossing extends the GPS timeout
                    if (e.getCrossingType() != Geofence.CROSSING_TYPE_ON_BORDER) extendGPS = true;
                    // This returns true if the geofence should be updated in the database.
                    if (mg.consumeEvent(this, e)) {
                        // The border event row is written only when the event just consumed is the
                        // geofence's last border event. Otherwise only the state and border locate
                        // count are updated.
                        updateGeofence(mg, e.equals(mg.getLastBorderEvent()));
                    }
                }
            }
            // Handle start/stop GPS
            // On a fine locate we keep GPS if any geofence wants it, unless
            // we have been stationary for too long
            if (isFineAcc) {
                // stationaryTimedout already implies isStationary, so this keeps GPS only while
                // some geofence wants it and the user has not stayed within 30 m for more than 75
                // s. Example: a reference fix at 0 s and a fix 10 m away at 80 s stop GPS. A fix
                // 40 m away instead becomes the new reference and keeps GPS.
                wantGPS = wantGPS && (!isStationary || !stationaryTimedout);
                if (!wantGPS) {
                    // Stop GPS when the locates are no longer needed
                    stopGPSLocates();
                } else if (extendGPS) {
                    startGPSTimeout(GPS_EXTENDED_TIMEOUT);
                }
            } else if (wantGPS) {
                // A geofence wants a fine locate; schedule GPS as soon as allowed
                requestFutureGPSLocation(1000);
            }
        }
    }
   
    /**
     * @return True if at least one geofence is installed in the system.
     */
    private boolean hasGeofences() {
        return !mGeofences.isEmpty();
    }
   
    /**
     * @return True if we are enabled, false if not.
     */
    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Decide if a given location came from a provider
     * with fine accuracy.
     * @param loc The location to check.
     * @return True if the location's provider has fine accuracy,
     * false otherwise.
     */
    private boolean isFineAccLocate(Location loc) {
        String pName = loc.getProvider();
        LocationManager lm = getLocationManager();
        if (pName != null) {
            LocationProvider p = lm.getProvider(pName);
            return p != null ? p.getAccuracy() == Criteria.ACCURACY_FINE : false;
        } else {
            return false;
        }
    }

    /**
     * Create an explicit intent (ie class + action) to start this service from.
     *
     * @return The explicity intent for this class.
     */
    private Intent makeSelfIntent(String actionType) {
        // The explicit class makes the intent reach this service whatever else handles the action.
        return new Intent(actionType).setClass(this, this.getClass());
    }

    /**
     * Initialize state, intent handlers and the database,
     * then load the installed geofences.
     */
    @Override
    public void onCreate() {
        Log.v(TAG, "GeofenceService.onCreate()");
        mNextGPSTime = 0;
        mNumFailedGPS = 0;
        mLastFailedGPSTime = 0;
        mLastStationaryLocation = null;
        mFoundGPS = false;
        mPrefs = getSharedPreferences(PROPERTIES_NAME, Context.MODE_PRIVATE);
        // Without a stored flag the service starts enabled.
        mEnabled = mPrefs.getBoolean(PROPERTY_ENABLED, true);
        // Events
        mIntentHandlers = new HashMap<String, IntentHandler>();
        // Location Receivers
        mIntentHandlers.put(ACTION_GPS_LOCATION_RECEIVED, new IntentHandler(){
            public void handleIntent(Intent i) {
                handleGPSLocation(i.getParcelableExtra("location"));
            }
        });
        mIntentHandlers.put(ACTION_NETWORK_LOCATION_RECEIVED, new IntentHandler(){
            public void handleIntent(Intent i) {
                handleNetworkLocation(i.getParcelableExtra("location"));
            }
        });
        mIntentHandlers.put(ACTION_GPS_TIMEOUT, new IntentHandler(){
            public void handleIntent(Intent i) {
                handleGPSTimeout();
            }
        });
        mIntentHandlers.put(ACTION_LOCATE_GPS, new IntentHandler(){
            public void handleIntent(Intent i) {
                startGPSLocations();
            }
        });
        mIntentHandlers.put(ACTION_START_MAIN_SERVICE, new IntentHandler(){
            public void handleIntent(Intent i) {
                // Nothing to do; onStart decides whether the service keeps running
            }
        });
        mGPSLocationReceivedIntent = makeSelfPendingIntent(ACTION_GPS_LOCATION_RECEIVED);
        mNetworkLocationReceivedIntent = makeSelfPendingIntent(ACTION_NETWORK_LOCATION_RECEIVED);
        mStartGPSIntent = makeSelfPendingIntent(ACTION_LOCATE_GPS);
        mGPSTimeoutIntent = makeSelfPendingIntent(ACTION_GPS_TIMEOUT);
        // The schema is read from a classpath resource only when the database file is first
        // created, at version 1.
        mDbHelper = new ResourceBasedSQLiteOpenHelper(this, DB_NAME, "com/fenlazo/geofence/" + "geofencedb_v1.sql", null, 1);
        loadGeofences();
        // If the service is disabled or has no geofences, this stops it right after creation.
        updateBackgroundState(true);
        super.onCreate();
    }

    /**
     * @return The time at which we terminate gps locate requests.
     */
    private long getGPSTimeout() {
        // With no stored value, GPS counts as stopped.
        return mPrefs.getLong(PROPERTY_GPS_TIMEOUT, Long.MAX_VALUE);
    }

    /**
     * @return The location manager for the activity.
     */
    private LocationManager getLocationManager() {
        return (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Handle the GPS timeout intent.
     * This intent is received when the GPS timeout occurs.
     * When this occurs, gps gets stopped.  Then, if we haven't got a fine location
     * and GPS hasn't failed too often, schedule another attempt
     */
    private void handleGPSTimeout() {
        long timeout = getGPSTimeout();
        // Only a timeout that has really passed stops GPS. After stopGPSTimeout the stored value
        // is Long.MAX_VALUE, so an alarm delivered late is ignored. After a restart, the newer and
        // later value is the one compared.
        if (timeout < System.currentTimeMillis()) {
            Log.d(TAG, "GeofenceService timing out GPS, wanted gps before " + new Date(timeout));
            stopGPSLocates();
            mNumFailedGPS ++;
            mLastFailedGPSTime = System.currentTimeMillis();
            Log.d(TAG, "GPS failed " + mNumFailedGPS + " times in a row");
            // Retries come from here only while no fine locate has been found since GPS was last
            // started and the failure count is at most 3, so the delays are 4, 8 and 12 minutes.
            // After that, only a geofence wanting GPS in handleLocation schedules another attempt.
            if (!mFoundGPS && mNumFailedGPS <= MAX_FAILED_GPS_ATTEMPTS) {
                requestFutureGPSLocation(1000);
            }
        }
    }

    /**
     * Forward the gps locate intent to handleLocation. 
     */
    private void handleGPSLocation(Location loc) {
        if (loc != null) handleLocation(loc);
    }
   
    /**
     * Forward the network location intent to handleLocation. 
     */
    private void handleNetworkLocation(Location loc) {
        if (loc != null) handleLocation(loc);
    }
   
    /**
     * @return true if GPS locates are currently running.
     */
    private boolean inGPS() {
        long timeout = getGPSTimeout();
        // Long.MAX_VALUE is the stopped marker written by stopGPSTimeout. The value lives in
        // shared preferences, so it outlives this service instance.
        return timeout != Long.MAX_VALUE && timeout > System.currentTimeMillis();
    }

    /**
     * Kill the service, also killing all locates.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "GeofenceService.onDestroy()");
        stopLocates();
        super.onDestroy();
    }

    /**
     * Handle the given intent.
     * This is called from startService.
     */
    @Override
    public synchronized void onStart(Intent intent, int startId) {
        try {
            // A null intent is treated as a plain start, so only the shutdown check below does
            // anything.
            String action = ACTION_START_MAIN_SERVICE;
            if (intent != null) action = intent.getAction();
            // Handlers run while holding the service lock because onStart is synchronized; this
            // also covers handleGPSTimeout, which is not synchronized itself.
            IntentHandler ih = mIntentHandlers.get(action);
            if (ih != null) {
                ih.handleIntent(intent);
            }
        } finally {
            // The finally block makes the shutdown check run even if a handler throws, so a
            // disabled service or one with no geofences stops after each start.
            if (!shouldRunInBackground()) {
                Log.d(TAG, "GeofenceService shutting down");
                stopLocates();
                stopSelf();
            }
        }
    }

    /**
     * Store a new geofence in the database.
     * @param g The geofence to store.
     * @return Returns a mutable geofence corresponding to the given geofence.
     */
    private MutableGeofence saveNewGeofence(Geofence g) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only circular specs can be stored. Any other GeofenceSpec throws ClassCastException
            // before any insert, and the transaction rolls back.
            final CircularGeofenceSpec spec = (CircularGeofenceSpec) g.getSpec();
            ContentValues specVals = new ContentValues(4);
            specVals.put("latitude", spec.getLatitude());
            specVals.put("longitude", spec.getLongitude());
            specVals.put("radius", spec.getRadius());
            specVals.put("crossingTypes", spec.getCrossingTypes());
            // The spec row is inserted first because the Geofence row refers to it by specId. One
            // transaction keeps both rows or neither.
            long specId = db.insert("CircularSpec", null, specVals);
            ContentValues gVals = new ContentValues(6);
            gVals.put("specType", 1);
            gVals.put("specId", specId);
            gVals.put("currentState", g.getCurrentState());
            gVals.put("onBorderLocates", 0);
            gVals.put("action", g.getAction());
            gVals.put("componentName", g.getComponent().flattenToString());
            long geofenceId = db.insert("Geofence", null, gVals);
            db.setTransactionSuccessful();
            return new MutableGeofence(
                geofenceId,
                spec,
                null,
                g.getCurrentState(),
                0,
                g.getAction(),
                g.getComponent());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Handle an attempt to enable or disable the service.
     * @param enabled True to enable the service, false to disable
     */
    private void setEnabled(boolean enabled) {
        mEnabled = enabled;
        // commit writes synchronously, so the flag is stored before the background state is
        // updated.
        mPrefs.edit().putBoolean(PROPERTY_ENABLED, enabled).commit();
    }

    /**
     * Store the absolute time at which GPS times out
     */
    private synchronized void setGPSTimeoutValue(long timeout) {
        mPrefs.edit().putLong(PROPERTY_GPS_TIMEOUT, timeout).commit();
    }

    /**
     * @return true if we should run the background, that is,
     * if we are enabled and have any geofences installed
     */
    private boolean shouldRunInBackground() {
        return isEnabled() && hasGeofences();
    }

    /**
     * Helper for sharing the locate start methods.
     * @param provider The provider to start the locate for.
     * @param minTime The number of milliseconds to wait between locates.
     * @param pi The intent to fire on new locates.
     */
    private void startLocates(String provider, long minTime, PendingIntent pi) {
        // The log shows whole seconds: 180000 ms prints as 180s.
        Log.d(TAG, "starting " + provider + " locates every " + (minTime / 1000) + "s");
        // Each provider delivers its locates to its own pending intent
        getLocationManager().requestLocationUpdates(provider, minTime, 0, pi);
    }

    /**
     * Start GPS locates.
     * If we are already requesting gps locates, only the timeout is restarted.
     */
    private synchronized void startGPSLocations() {
        // inGPS reads the persisted timeout. Both branches restart the 65 s initial timeout, but
        // only a stopped session requests updates again.
        if (!inGPS()) {
            Log.d(TAG, "Starting GPS");
            mFoundGPS = false;
            // A fresh GPS session forgets the old reference and the found flag, so stationary
            // timing restarts and handleGPSTimeout may schedule retries again.
            mLastStationaryLocation = null;
            startLocates(LocationManager.GPS_PROVIDER, 10 * 1000, mGPSLocationReceivedIntent);
            // If we cannot get a fine accuracy location within this amount of time,
            // GPS gets stopped
            startGPSTimeout(GPS_INITIAL_TIMEOUT);
        } else {
            // Already running, just restart the timeout
            startGPSTimeout(GPS_INITIAL_TIMEOUT);
        }
    }

    /**
     * Start a GPS timeout that will expire at now + delta.
     * gpsTimeout is stored as an absolute time.
     * @param delta The time, in milliseconds, starting now, when gps locates won't be
     * requested and the GPS_TIMEOUT intent will be sent.
     */
    private void startGPSTimeout(long delta) {
        long timeout = System.currentTimeMillis() + delta;
        setGPSTimeoutValue(timeout);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Give a few extra milliseconds so the stored timeout has passed when the alarm fires.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delta + 10, mGPSTimeoutIntent);
    }

    /**
     * Start locates using the networks location provider, also known as wifi.
     */
    private void startNetworkLocations() {
        // Network locates arrive every 3 minutes with no minimum distance, while GPS uses 10 s in
        // startGPSLocations.
        startLocates(LocationManager.NETWORK_PROVIDER, 3 * 60 * 1000, mNetworkLocationReceivedIntent);
    }

    /**
     * Stop GPS locates, provided they've been started.
     */
    private synchronized void stopGPSLocates() {
        Log.d(TAG, "Stopping GPS");
        getLocationManager().removeUpdates(mGPSLocationReceivedIntent);
        stopGPSTimeout();
    }

    /**
     * Stop any future gps locates from being requested
     */
    private synchronized void stopFutureGPSLocates() {
        Log.d(TAG, "Stopping all future GPS calls");
        // Resetting to 0 makes the next requestFutureGPSLocation always schedule, since now is
        // later than 0.
        mNextGPSTime = 0;
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(mStartGPSIntent);
    }

    /**
     * Stop the gps timeout by setting its timeout to some unachievable high value
     */
    private void stopGPSTimeout() {
        Log.d(TAG, "Stopping GPS timeout");
        // Long.MAX_VALUE makes inGPS false and makes handleGPSTimeout ignore the cancelled
        // timeout.
        setGPSTimeoutValue(Long.MAX_VALUE);
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(mGPSTimeoutIntent);
    }

    /**
     * Stop all location requests.
     * So long to GPS, network, and all future requests
     */
    private void stopLocates() {
        stopGPSLocates();
        stopFutureGPSLocates();
        stopNetworkLocates();
    }

    /**
     * Stop network locates, provided they've been started.
     */
    private void stopNetworkLocates() {
        getLocationManager().removeUpdates(mNetworkLocationReceivedIntent);
    }

    /**
     * Start or stop the service according to the application's needs.
     * If at least one geofence is installed and the app is enabled,
     * we will run in the background.  Otherwise, we will stop.
     * @param locateAtStart If true, network locates are started.
     * @return True if the service keeps running in the background.
     */
    private boolean updateBackgroundState(boolean locateAtStart) {
        if (shouldRunInBackground()) {
            // Starting itself keeps the service in the started state even when clients are only
            // bound. The resulting onStart repeats the shutdown check.
            startService(new Intent(this, getClass()).setAction(ACTION_START_MAIN_SERVICE));
            if (locateAtStart) {
                startNetworkLocations();
            }
            return true;
        } else {
            stopLocates();
            stopSelf();
            return false;
        }
    }

    /**
     * Update the geofence in the database.
     * A new border event is inserted as a new row, so old events are kept.
     * @param updateBorderEvent If true, the geofence's last border event will also be
     * stored in the database.
     */
    private void updateGeofence(MutableGeofence mg, boolean updateBorderEvent) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues geoVals = new ContentValues(2);
            geoVals.put("currentState", mg.getCurrentState());
            geoVals.put("onBorderLocates", mg.getNumBorderLocates());
            if (updateBorderEvent) {
                final BorderEvent e = mg.getLastBorderEvent();
                if (e != null) {
                    ContentValues eventVals = new ContentValues(6);
                    eventVals.put("firetime", e.getDate().getTime());
                    eventVals.put("latitude", e.getLatitude());
                    eventVals.put("longitude", e.getLongitude());
                    eventVals.put("accuracy", e.getAccuracy());
                    eventVals.put("crossingType", e.getCrossingType());
                    eventVals.put("isInitialState", e.isInitialState() ? 1 : 0);
                    geoVals.put("borderEventId", db.insert("BorderEvent", null, eventVals));
                } else {
                    geoVals.putNull("borderEventId");
                }
            }
            String[] geoArgs = {"" + mg.getId()};
            db.update("Geofence", geoVals, "id = ?", geoArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Load the current list of geofences from the database.
     */
    private void loadGeofences() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Load every row of the circular geofence view
            final String[] cols = new String[] {
                "id",
                "currentState",
                "onBorderLocates",
                "specLatitude",
                "specLongitude",
                "specRadius",
                "crossingTypes",
                "action",
                "componentName",
                "eventTime",
                "eventLatitude",
                "eventLongitude",
                "eventAccuracy",
                "eventCrossingType",
                "eventIsInitialState"
            };
            Cursor c = db.query("CircularGeofence", cols, null, null, null, null, null);
            // The cursor starts before the first row. move(1) advances one row and returns false
            // after the last, so an empty view loads nothing.
            while (c.move(1)) {
                final long id = c.getLong(0);
                final int state = c.getInt(1);
                final int numBorderLocates = c.getInt(2);
                final double latitude = c.getDouble(3);
                final double longitude = c.getDouble(4);
                final float radius = c.getFloat(5);
                final int crossingType = c.getInt(6);
                final String action = c.getString(7);
                final ComponentName cn = ComponentName.unflattenFromString(c.getString(8));
                final BorderEvent be;
                // Only the event time column is checked. A null there means the geofence has no
                // stored border event, and the other event columns are not read.
                if (c.isNull(9)) {
                    be = null;
                } else {
                    final Date bFireDate = new Date(c.getLong(9));
                    final double bLat = c.getDouble(10);
                    final double bLong = c.getDouble(11);
                    final float bAcc = c.getFloat(12);
                    final int bCrossingType = c.getInt(13);
                    final boolean bInitialState = c.getInt(14) != 0;
                    be = new BorderEvent(bLat, bLong, bAcc, bFireDate, bCrossingType, bInitialState);
                }
                final CircularGeofenceSpec spec = new CircularGeofenceSpec(latitude, longitude, radius, crossingType);
                MutableGeofence g = new MutableGeofence(
                    id,
                    spec,
                    be,
                    state,
                    numBorderLocates,
                    action, 
                    cn);
                mGeofences.put(id, g);
            }
            c.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * Make an intent to start the service from.
     */
    private PendingIntent makeSelfPendingIntent(String action) {
        // All four pending intents use request code 0 and differ only by action, which is enough
        // for the system to keep them apart. cancel and removeUpdates therefore reach only the
        // matching one.
        return PendingIntent.getService(this, 0, makeSelfIntent(action), 0);
    }

    private interface IntentHandler {
        void handleIntent(Intent intent);
    }

   /**
    * A binder subclass, so that the Activities can see the exposed service's methods.
    */
   public class ServiceBinder extends Binder {
       /**
        * @return The Service the binder has a handle to.
        */
       public GeofenceService getService() {
           return GeofenceService.this;
       }
   }
   
   /**
    * Bind to the service.
    */
   @Override
   public IBinder onBind(Intent intent) {
       return new ServiceBinder();
   }

   /**
    * Opens a database, then creates its structure.
    */
   class ResourceBasedSQLiteOpenHelper extends SQLiteOpenHelper {
       private String mResourceName;
       
       ResourceBasedSQLiteOpenHelper(Context context, String name, String resourceName, SQLiteDatabase.CursorFactory factory, int version) {
           super(context, name, factory, version);
           mResourceName = resourceName;
       }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating DB " + db.getPath());
            char[] buf = new char[1024];
            try (InputStreamReader ir = new InputStreamReader(getClassLoader().getResourceAsStream(mResourceName))) {
                int read = ir.read(buf);
                StringBuilder sb = new StringBuilder();
                while(read != -1) {
                    // A zero-length read adds nothing; the loop ends only at end of stream, when
                    // read returns -1.
                    if (read != 0) sb.append(buf, 0, read);
                    read = ir.read(buf);
                }
                StringTokenizer st = new StringTokenizer(sb.toString(), ";");
                while (st.hasMoreTokens()) {
                    String sql = st.nextToken();
                    if (sql.contains("BEGIN")) {
                        // If we have a token with a BEGIN statement, it may contain many semicolons
                        // (so we can't use our token code above, but instead must consume everything until
                        // we find the word END.  There will always be an END, or the SQL is wrong and we should
                        // not be executing it
                        while (st.hasMoreTokens() && !sql.contains("END")) {
                            // The tokenizer dropped the semicolons inside the BEGIN block;
                            // rejoining puts them back so the block runs as one statement.
                            sql += ";" + st.nextToken();
                        }
                    }
                    if (!sql.matches(";\\s*$")) {
                        // The tokenizer removes each statement's closing semicolon, so one is
                        // added back.
                        sql += ";";
                    }
                    // Whitespace after the last semicolon becomes a token that is only blank space
                    // plus the added semicolon. It is skipped rather than executed.
                    if (!sql.matches("^\\s*;")) {
                        db.execSQL(sql);
                    }
                }
            } catch (IOException e) {
                Log.e("Geofence", "Error creating database " + db.getPath() + ":" + e.getMessage());
                // onCreate cannot throw a checked exception, so the IOException is rethrown
                // unchecked to fail the database open.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    };
}
