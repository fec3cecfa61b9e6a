package com.fenlazo.geofence;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

/** 
 * Internal geofence representation.
 */
class MutableGeofence extends Geofence
{
    private static final String TAG = "Geofence";
    
    private int mNumBorderLocates;
    private boolean mLastNetworkLocateOnBorder;

    MutableGeofence(long id, GeofenceSpec spec, BorderEvent lastBorderEvent, int currentState,
            int numBorderLocates, String action, ComponentName component) {
        super(id, spec, lastBorderEvent, currentState, action, component);
        mNumBorderLocates = numBorderLocates;
        mLastNetworkLocateOnBorder = false;
    }
    
    /**
     * Update our geofence position and call fire if the border has changed
     * and the polyline is configured to listen to the border crossing.  
     */    
    synchronized boolean consumeEvent(Context context, BorderEvent e) {
        // A null event is ignored and reports no state change.
        if (e == null) {
            return false;
        }
        // A zero crossing type never changes the state or fires; onNewLocate treats such an event
        // as a locate on the border.
        if (e.getCrossingType() == CROSSING_TYPE_ON_BORDER) {
           return false; 
        }
        
        // Returns true on any state change, even when nothing fires.
        if (mCurrentLocationState != e.getCrossingType()) {
            boolean fire = (shouldFire(mSpec.getCrossingTypes(), e.getCrossingType()));
            // The state is updated even when the spec does not listen for this crossing, so a
            // repeat of the same crossing is not seen as a new change.
            mCurrentLocationState = e.getCrossingType();
            if (fire) {
                // Set before fire(), which reads it into the EVENT extra.
                mLastBorderEvent = e;
                fire(context);
            }
            return true;
        }
        return false;
    }

    /**
     * Check to see if crossing1 includes crossing2.
     */
    private boolean shouldFire(int crossing1, int crossing2) {
        // Crossing types are bit flags. For example, a spec mask of 3 and a crossing of 2 gives 3
        // & 2 = 2 and fires, while a crossing of 4 gives 0 and does not.
        return (crossing1 & crossing2) != 0;
    }

    /**
     * Send out an intent with the geofence.
     */
    private void fire(Context context) {
        Log.d(TAG, "Firing geofence " + getId());
        
        final Intent i = new Intent(mAction);
        i.setComponent(mComponent);
        i.putExtra("fenlazo.intent.extra.GEOFENCE", new Geofence(this));
        i.putExtra("fenlazo.intent.extra.EVENT", mLastBorderEvent);
        
        final int sendType = getSendType(mComponent);
        switch (sendType) {
            case SEND_TYPE_BROADCAST:
                context.sendBroadcast(i);
                break;
                
            case SEND_TYPE_ACTIVITY:
                // The context need not be an Activity, and starting an activity from outside one
                // needs FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                break;
                
            case SEND_TYPE_SERVICE:
                context.startService(i);
                break;
                
            case SEND_TYPE_UNKNOWN:
                // The intent is dropped; nothing is delivered.
                Log.e(TAG, "Do not know how to handle component " + mComponent.flattenToShortString());
                break;

            default:
                break;
        }
    }
    
    /**
     * How the intent is delivered to the target component.
     */
    private static final int SEND_TYPE_UNKNOWN = 0;
    private static final int SEND_TYPE_ACTIVITY = 1;
    private static final int SEND_TYPE_SERVICE = 2;
    private static final int SEND_TYPE_BROADCAST = 3;
    
    /**
     * Use reflection to find out if we should send an Intent to 
     * broadcast, activity or service.
     */
    private int getSendType(ComponentName component) {
        try {
            // The target class must be loadable here; if it is not, or it is none of the three
            // component types, the result is SEND_TYPE_UNKNOWN.
            final Class<?> klass = Class.forName(component.getClassName());
            if (Activity.class.isAssignableFrom(klass)) {
                return SEND_TYPE_ACTIVITY;
            } else if (Service.class.isAssignableFrom(klass)) {
                return SEND_TYPE_SERVICE;
            } else if (BroadcastReceiver.class.isAssignableFrom(klass)) {
                return SEND_TYPE_BROADCAST;
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unknown class " + component.getClassName());
        }
        return SEND_TYPE_UNKNOWN;
    }
    
    /**
     * @return number of locates that intersected this polygon
     */
    int getNumBorderLocates() {
        return mNumBorderLocates;
    }
    
    synchronized void addBorderLocate() {
        mNumBorderLocates++;        
    }
    
    synchronized void clearBorderLocates() {
        mNumBorderLocates = 0;
    }

    /**
     * Process a new locate.  A high trust locate is always processed.
     * A network locate on the border is processed only if the previous
     * network locate was not on the border.
     * @return true if the caller should process the locate, false if the
     * caller should drop the locate
     */
    boolean onNewLocate(Location loc, boolean highTrust, 
            BorderEvent borderEvent) {
        boolean shouldProcessLocate = false;
        // High-trust locates leave the border flag untouched, so they do not reset suppression of
        // repeated network border locates.
        if (highTrust) {
            shouldProcessLocate = true;            
        } else {
            if (borderEvent != null
                    && borderEvent.getCrossingType() == CROSSING_TYPE_ON_BORDER) {
                // only process the locate if the previous one was not on the border.
                boolean lastWasOnBorder = mLastNetworkLocateOnBorder;
                mLastNetworkLocateOnBorder = true;
                // Three network border locates in a row return true, false, false; an off-border
                // or null-event locate in between makes the next one true again.
                shouldProcessLocate = !lastWasOnBorder;                
            } else {
                // clear out that we're on a border so that the next 
                // network locate on the border is processed
                mLastNetworkLocateOnBorder = false;
            }
        }
        return shouldProcessLocate;
    }
    
}
