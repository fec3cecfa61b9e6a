/*
 * On each broadcast received, logs the triggering action and starts GeofenceService with a new
 * intent, passing none of the broadcast's extras along.
 */
package com.fenlazo.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Sole purpose is to start the GeofenceService when a broadcast is received.
 */
public class ServiceStarter extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {        
        Log.d("Geofence", "ServiceStarter starting GeofenceService via " + intent.getAction() + " intent");
        
        Intent startServiceIntent = new Intent("fenlazo.intant.action.START_MAIN_SERVICE");
        // setClass makes the intent explicit, so the service is chosen by class rather than by the
        // action string.
        startServiceIntent.setClass(context, GeofenceService.class);
        context.startService(startServiceIntent);
    }

}
