package com.fenlazo.geofence;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class describes which locations define a Geofence.
 */
public interface GeofenceSpec extends Parcelable {

    /**
     * Get the crossing types this geofence
     * requests border notifications on.
     *
     * @return The crossing types for this GeofenceSpec
     */
    int getCrossingTypes();

    /**
     * Whether or not the given location is within the spec.
     *
     * @param loc The location to test.
     * @param oldState The previous location state.
     * @return The location state for loc.
     */
    int locationStateForLocation(Location loc, int oldState);

    /**
     * Write this spec to a parcel.
     * @param outParcel The parcel to write to.
     * @param flags Parcelable write flags.
     */
    void writeToParcel(Parcel outParcel, int flags);

    /**
     * @return Parcelable content flags.
     */
    int describeContents();
}
