package com.fenlazo.geofence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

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

    /** Makes the device's last known location, from every provider, this place. */
    public static void knownLocation(Application app, double latitude, double longitude) {
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : lm.getAllProviders()) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            shadowOf(lm).setLastKnownLocation(provider, location);
        }
    }

    /** Hands every intent started at the service (locations, alarms, self-starts) to its onStart. */
    public static void deliver(Application app, GeofenceService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStart(intent, 0);
        }
    }
}
