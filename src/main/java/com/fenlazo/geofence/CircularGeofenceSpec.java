/*
 * Describes a circular fence around a latitude/longitude centre and classifies a Location as
 * inside, outside or unknown, with hysteresis. Geofence.eventForLocation calls
 * locationStateForLocation with the fence's current state, and effectiveRadius uses that state to
 * choose which radius applies. Once inside, a fix has to pass a larger exit radius to count as
 * outside, while entering uses the nominal radius. Only the centre, radius and crossing types are
 * parcelled, and the derived radii are recomputed when the object is read back.
 */
package com.fenlazo.geofence;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class CircularGeofenceSpec implements Parcelable, GeofenceSpec {

    public static final Parcelable.Creator<CircularGeofenceSpec> CREATOR =
            new Parcelable.Creator<CircularGeofenceSpec>() {
                public CircularGeofenceSpec createFromParcel(Parcel in) {
                    return new CircularGeofenceSpec(in);
                }

                public CircularGeofenceSpec[] newArray(int size) {
                    return new CircularGeofenceSpec[size];
                }
            };

    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private int mCrossingTypes;
    private double mExitRadius;
    private double mEnterRadius;

    private static final double DEAD_ZONE_RATIO = 0.1;
    private static final double DEAD_ZONE_MAX = 50.0; //meters

    public CircularGeofenceSpec(double latitude, double longitude, float radius,
            int crossingTypes) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mRadius = radius;
        this.mCrossingTypes = crossingTypes;
        // The dead zone is 10% of the radius but never less than 50 m: radius 100 gives max(10,
        // 50) = 50, so exit is 150; radius 1000 gives max(100, 50) = 100, so exit is 1100.
        this.mExitRadius = radius + Math.max((radius * DEAD_ZONE_RATIO), DEAD_ZONE_MAX);
        this.mEnterRadius = radius;
    }

    public CircularGeofenceSpec(Location l, float radius, int crossingTypes) {
        // Only the latitude and longitude of l are kept; l must be non-null.
        this(l.getLatitude(), l.getLongitude(), radius, crossingTypes);
    }

    private CircularGeofenceSpec(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mRadius = in.readFloat();
        mCrossingTypes = in.readInt();
        // Derived radii are not parcelled, so rebuild them from the radius
        mExitRadius = mRadius + Math.max((mRadius * DEAD_ZONE_RATIO), DEAD_ZONE_MAX);
        mEnterRadius = mRadius;
    }

    public double getLatitude() { return mLatitude; }

    public double getLongitude() { return mLongitude; }

    public float getRadius() { return mRadius; }

    public int getCrossingTypes() { return mCrossingTypes; }

    // Required Parcelable implementation methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; the exit and enter radii are deliberately
        // left out.
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mRadius);
        dest.writeInt(mCrossingTypes);
    }

    /*
     * Implementation of GeofenceSpec interface:
     */
    public int locationStateForLocation(Location loc, int currentState) {
        double effectiveRadius = effectiveRadius(currentState);
        // distanceBetween puts the distance in meters in result[0], and the array has room for the
        // two bearings it may also fill.
        float[] result = new float[3];
        Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), mLatitude,
                mLongitude, result);
        float dist = result[0];

        // An accuracy circle that straddles the radius gives unknown. For example, with effective
        // radius 100, dist 90 and accuracy 20, 110 > 100 and 70 < 100, so the result is unknown.
        // With zero or no accuracy the same fix falls through and is inside. A dist exactly equal
        // to the radius counts as outside.
        if (loc.hasAccuracy() && (dist + loc.getAccuracy() > effectiveRadius)
                && (dist - loc.getAccuracy() < effectiveRadius)) {
            return Geofence.LOCATION_STATE_UNKNOWN;
        } else if (dist < effectiveRadius) {
            return Geofence.LOCATION_STATE_INSIDE_SPEC;
        } else {
            return Geofence.LOCATION_STATE_OUTSIDE_SPEC;
        }

    }

    /**
     * An unknown or unrecognised state uses the nominal radius, inside uses the wider exit radius,
     * and outside uses the enter radius, which equals the nominal one.
     */
    private double effectiveRadius(int currentState) {
        double eRadius;
        switch (currentState) {
            case Geofence.LOCATION_STATE_UNKNOWN:
                eRadius = mRadius;
                break;
            case Geofence.LOCATION_STATE_INSIDE_SPEC:
                eRadius = mExitRadius;
                break;
            case Geofence.LOCATION_STATE_OUTSIDE_SPEC:
                eRadius = mEnterRadius;
                break;
            default:
                eRadius = mRadius;
        }
        return eRadius;
    }

    public String toString() {
        String s = "lat=" + mLatitude;
        s += " long=" + mLongitude;
        s += " radius=" + mRadius;
        s += " types=" + mCrossingTypes;
        return "CircularGeofenceSpec{" + s + "}";
    }

}
