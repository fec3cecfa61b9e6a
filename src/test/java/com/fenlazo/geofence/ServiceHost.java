package com.fenlazo.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Does the host's part for GeofenceService: creates it, binds it, and hands it what it starts. */
public final class ServiceHost {
    private ServiceHost() {}

    /** A new GeofenceService, registered as the one that bindService reaches. */
    public static GeofenceService bind(Application app) {
        GeofenceService service = Robolectric.buildService(GeofenceService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GeofenceService.class), service.onBind(null));
        return service;
    }

    /** Hands every intent started at the service (locations, alarms, self-starts) to its onStart. */
    public static void deliver(Application app, GeofenceService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStart(intent, 0);
        }
    }
}
