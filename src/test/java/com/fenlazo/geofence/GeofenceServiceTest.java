/*
 * Exercises GeofenceService under Robolectric's location, alarm and preference shadows. restart()
 * puts a new service instance in place of the old one, so anything the next instance knows must
 * come from storage. locate() sends a fix through the location manager and hands it to the service
 * with ServiceHost.deliver, and fire() does the same for a scheduled alarm. The tests cover
 * storing and deleting geofences, the service stopping itself, entries firing the target activity,
 * GPS being started, timed out and stopped, and resuming after boot.
 */
package com.fenlazo.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.briredex.smarttv.SmartTVView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GeofenceServiceTest {
    /**
     * Geofence centre for pennStation; AppTest expects the same point as the directions
     * destination.
     */
    static final double LAT = 40.75037808986;
    static final double LON = -73.9932847023;
    /** Degrees of latitude in one metre, near enough for fixes well away from a border. */
    static final double METRE = 1 / 111_000.0;

    private Application app;
    private LocationManager lm;
    private AlarmManager am;
    private GeofenceService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        restart();
    }

    /**
     * The previous instance is not destroyed; the new one replaces the field that every helper
     * uses.
     */
    private GeofenceService restart() {
        service = Robolectric.buildService(GeofenceService.class).create().get();
        return service;
    }

    private Geofence pennStation() {
        return service.createGeofence(new CircularGeofenceSpec(LAT, LON, 500, Geofence.CROSSING_TYPE_ENTER),
                SmartTVView.GEOFENCE_FIRED, SmartTVView.class);
    }

    /** A fix metresNorth of Penn Station, sent by the location manager and handed to the service. */
    private void locate(String provider, double metresNorth, float accuracy, long time) {
        Location fix = new Location(provider);
        fix.setLatitude(LAT + metresNorth * METRE);
        fix.setLongitude(LON);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        // Elapsed realtime is set from the same time, milliseconds times 1,000,000 nanoseconds, so
        // both clocks of a fix agree.
        fix.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf(lm).simulateLocation(fix);
        ServiceHost.deliver(app, service);
    }

    private boolean locating(String provider) {
        return !shadowOf(lm).getLocationUpdatePendingIntents(provider).isEmpty();
    }

    /** Fires the next alarm that starts the service with this action, as the host would. */
    private ScheduledAlarm fire(String action) {
        // Takes the first scheduled alarm whose saved intent has the action, and throws
        // AssertionError if none does.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(am).fireAlarm(alarm);
                ServiceHost.deliver(app, service);
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + action);
    }

    @Test
    public void geofencesAreStoredAndSurviveARestart() {
        Geofence penn = pennStation();
        Geofence other = service.createGeofence(new CircularGeofenceSpec(51.5, -0.1, 100, 3), "X", SmartTVView.class);
        assertEquals(2, service.getAllGeofences().size());
        assertEquals(100f, ((CircularGeofenceSpec) service.findGeofence(other.getId()).getSpec()).getRadius(), 0);
        // A network fix at the centre with 100 m of error lies wholly inside 500 m, so penn enters
        // and records the event that is compared after the restart.
        locate(LocationManager.NETWORK_PROVIDER, 0, 100, 1000);
        BorderEvent entered = service.findGeofence(penn.getId()).getLastBorderEvent();

        service.delete(other);
        try {
            service.delete(other);
            fail("deleting twice must throw");
        } catch (IllegalArgumentException expected) {
        }
        restart();
        assertEquals(1, service.getAllGeofences().size());
        Geofence loaded = service.findGeofence(penn.getId());
        assertEquals(Geofence.LOCATION_STATE_INSIDE_SPEC, loaded.getCurrentState());
        assertEquals(entered, loaded.getLastBorderEvent());
        assertEquals(500f, ((CircularGeofenceSpec) loaded.getSpec()).getRadius(), 0);
        assertEquals(SmartTVView.GEOFENCE_FIRED, loaded.getAction());
        assertEquals(SmartTVView.class.getName(), loaded.getComponent().getClassName());
    }

    @Test
    public void serviceRunsOnlyWhileEnabledWithGeofences() {
        // With no geofences the service stops itself as soon as it is created.
        assertTrue(shadowOf(service).isStoppedBySelf());
        Geofence penn = pennStation();
        assertTrue(locating(LocationManager.NETWORK_PROVIDER));

        // The disabled flag outlives a restart: the new instance stops itself and starts no
        // network updates, though a geofence is stored.
        service.disable();
        assertFalse(locating(LocationManager.NETWORK_PROVIDER));
        restart();
        assertFalse(service.isEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(locating(LocationManager.NETWORK_PROVIDER));

        service.enable();
        assertTrue(locating(LocationManager.NETWORK_PROVIDER));
        restart();
        assertTrue(service.isEnabled());
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Deleting the last geofence of an enabled service stops both the service and its network
        // updates.
        service.delete(penn);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(locating(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void networkFixFiresOnlyOnEnteringTheGeofence() {
        Geofence penn = pennStation();
        // 2000 m north with 100 m of error is wholly outside 500 m; moving to outside fires
        // nothing, since only entries are listened for.
        locate(LocationManager.NETWORK_PROVIDER, 2000, 100, 1000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Geofence.LOCATION_STATE_OUTSIDE_SPEC, service.findGeofence(penn.getId()).getCurrentState());

        // 100 m north is inside, so the entry starts SmartTVView with the geofence and the event
        // attached; the event is not initial because the earlier state was known.
        locate(LocationManager.NETWORK_PROVIDER, 100, 100, 200_000);
        Intent fired = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartTVView.GEOFENCE_FIRED, fired.getAction());
        assertEquals(SmartTVView.class.getName(), fired.getComponent().getClassName());
        Geofence geofence = fired.getParcelableExtra(Geofence.EXTRA_GEOFENCE);
        BorderEvent event = fired.getParcelableExtra(BorderEvent.EXTRA_BORDER_EVENT);
        assertEquals(penn.getId(), geofence.getId());
        assertEquals(Geofence.CROSSING_TYPE_ENTER, event.getCrossingType());
        assertFalse(event.isInitialState());
        restart();
        assertEquals(Geofence.LOCATION_STATE_INSIDE_SPEC, service.findGeofence(penn.getId()).getCurrentState());
        assertEquals(event, service.findGeofence(penn.getId()).getLastBorderEvent());
    }

    /** A network fix whose accuracy straddles the border, then the GPS attempt that it asks for. */
    private void startGpsFromABorderFix() {
        pennStation();
        // 450 m with 200 m of error spans 250 to 650 m, across the 500 m border; GPS is not
        // started at once but by a wall-clock wake-up alarm.
        locate(LocationManager.NETWORK_PROVIDER, 450, 200, 1000);
        assertFalse(locating(LocationManager.GPS_PROVIDER));
        assertEquals(AlarmManager.RTC_WAKEUP, fire("fenlazo.intent.action.LOCATE_GPS").type);
        assertTrue(locating(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void gpsTimeoutCountsAFailureAndRetriesFourMinutesLater() {
        startGpsFromABorderFix();
        // The 65 s timeout passes.
        app.getSharedPreferences("GeoProperties", 0).edit().putLong("gps_timeout", System.currentTimeMillis() - 1).commit();
        // The timeout alarm runs on elapsed realtime; handling it stops GPS, counts one failure
        // and schedules the next GPS attempt 4 minutes (240,000 ms) after that failure.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, fire("fenlazo.intent.action.GPS_TIMEOUT").type);
        assertFalse(locating(LocationManager.GPS_PROVIDER));
        assertEquals(1, service.mNumFailedGPS);
        ScheduledAlarm retry = shadowOf(am).getScheduledAlarms().get(0);
        assertEquals("fenlazo.intent.action.LOCATE_GPS", shadowOf(retry.operation).getSavedIntent().getAction());
        assertEquals(service.mLastFailedGPSTime + 4 * 60 * 1000, retry.triggerAtTime);
    }

    @Test
    public void fineFixesStayingPutStopGps() {
        startGpsFromABorderFix();
        // A GPS fix at the centre with 10 m of error settles the border case as an entry and fires
        // the geofence.
        locate(LocationManager.GPS_PROVIDER, 0, 10, 1_000_000);
        assertEquals(SmartTVView.GEOFENCE_FIRED, shadowOf(app).getNextStartedActivity().getAction());
        // A fix 10 m north, 70 s after the first GPS fix, keeps GPS running; a second fix at the
        // same spot 10 s later turns it off.
        locate(LocationManager.GPS_PROVIDER, 10, 10, 1_070_000);
        assertTrue(locating(LocationManager.GPS_PROVIDER));
        locate(LocationManager.GPS_PROVIDER, 10, 10, 1_080_000);
        assertFalse(locating(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void bootStartsTheServiceWhichResumesItsGeofences() {
        pennStation();
        // The device restarts: nothing is locating and nothing is started.
        shadowOf(lm).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).forEach(lm::removeUpdates);
        ServiceHost.deliver(app, service);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot broadcast reach its receivers; the service start
        // they request is read from the application's shadow.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GeofenceService.ACTION_START_MAIN_SERVICE, start.getAction());
        assertEquals(GeofenceService.class.getName(), start.getComponent().getClassName());
        // A fresh instance started with that intent resumes network updates for the stored
        // geofence and keeps running.
        restart().onStart(start, 1);
        assertTrue(locating(LocationManager.NETWORK_PROVIDER));
        assertFalse(shadowOf(service).isStoppedBySelf());

        service.delete(service.getAllGeofences().get(0));
        // With no geofence left, the same start makes the new instance stop itself.
        restart().onStart(start, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
