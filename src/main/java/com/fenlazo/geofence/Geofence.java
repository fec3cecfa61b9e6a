/*
 * Represents a registered fence: an id, its spec, the last border event, the current location
 * state, and the action and component used for delivery. eventForLocation turns a location fix
 * into a BorderEvent by asking the spec for a state (passing the current state for hysteresis) and
 * mapping that state to a crossing type. It changes no field itself, so storing the new state and
 * event is left to callers. Nested spec, event and component objects are parcelled in a fixed
 * order that the Parcel constructor mirrors.
 */
package com.fenlazo.geofence;

import android.content.ComponentName;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Geofence implements Parcelable {
    protected long mId;
    protected GeofenceSpec mSpec;
    protected BorderEvent mLastBorderEvent;
    protected int mCurrentLocationState;
    protected String mAction;
    protected ComponentName mComponent;

    /**
     * The crossing-type values equal the location-state values (0 border/unknown, 1 enter/inside,
     * 2 exit/outside). eventForLocation relies on this when it compares mCurrentLocationState with
     * a crossing type.
     */
    static final int CROSSING_TYPE_ON_BORDER = 0;
    public static final int CROSSING_TYPE_ENTER = 1;
    public static final int CROSSING_TYPE_EXIT = 2;

    public static final int LOCATION_STATE_UNKNOWN = 0;
    public static final int LOCATION_STATE_INSIDE_SPEC = 1;
    public static final int LOCATION_STATE_OUTSIDE_SPEC = 2;

    public static final String EXTRA_GEOFENCE = "fenlazo.intent.extra.GEOFENCE";

    Geofence(long id, GeofenceSpec spec, BorderEvent lastBorderEvent, int currentLocationState, String action, ComponentName component) {
        this.mId = id;
        this.mSpec = spec;
        this.mLastBorderEvent = lastBorderEvent;
        this.mCurrentLocationState = currentLocationState;
        this.mAction = action;
        this.mComponent = component;
    }

    /**
     * The spec, event and component references are shared with g, not duplicated.
     */
    Geofence(Geofence g) {
        this.mId = g.mId;
        this.mSpec = g.mSpec;
        this.mLastBorderEvent = g.mLastBorderEvent;
        this.mCurrentLocationState = g.mCurrentLocationState;
        this.mAction = g.mAction;
        this.mComponent = g.mComponent;
    }

    public Geofence(Parcel in) {
        mId = in.readLong();
        // Each nested object is read with this class's loader, and a null that writeParcelable
        // wrote reads back as null.
        mSpec = in.readParcelable(getClass().getClassLoader());
        mLastBorderEvent = in.readParcelable(getClass().getClassLoader());
        mCurrentLocationState = in.readInt();
        mAction = in.readString();
        mComponent = in.readParcelable(getClass().getClassLoader());
    }

    public long getId() {
        return mId;
    }

    public GeofenceSpec getSpec() {
        return mSpec;
    }

    public BorderEvent getLastBorderEvent() {
        return mLastBorderEvent;
    }

    public int getCurrentState() {
        return mCurrentLocationState;
    }

    String getAction() {
        return mAction;
    }

    ComponentName getComponent() {
        return mComponent;
    }

    BorderEvent eventForLocation(Location loc, boolean highTrustProvider) {
        // For a high trust provider reporting less than 129m of error, the spec is
        // evaluated as if the location had zero accuracy, so its dead-zone checking
        // doesn't report the location as being on the border.
        Location location = loc;
        if (highTrustProvider && location.getAccuracy() < GeofenceService.REASONABLE_GPS_ACCURACY) {
            // Copy the location modifying its accuracy to be zero.
            location = new Location(loc);
            location.setAccuracy(0);
        }

        int locationState = mSpec.locationStateForLocation(location, mCurrentLocationState);
        int crossingType = locationStateToCrossingType(locationState);

        // Skip publishing when the last known (non-unknown) state matches the new
        // crossing type; an event from the unknown state is flagged as initial.
        if ((mCurrentLocationState != Geofence.LOCATION_STATE_UNKNOWN) && (mCurrentLocationState == crossingType)) {
            return null;
        } else {
            // Trace: current inside (1) and spec inside gives ENTER (1), which is equal, so the
            // method returns null. Current inside and spec unknown gives ON_BORDER (0), an event
            // that is not initial. Current unknown and spec inside gives ENTER, flagged as
            // initial.
            return new BorderEvent(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), new Date(loc.getTime()), crossingType, (mCurrentLocationState == Geofence.LOCATION_STATE_UNKNOWN));
        }
    }

    /**
     * This maps the state the spec just returned; states other than inside and outside become
     * ON_BORDER.
     */
    private int locationStateToCrossingType(int currentLocationState) {
        switch (currentLocationState) {
            case LOCATION_STATE_INSIDE_SPEC:
                return CROSSING_TYPE_ENTER;
            case LOCATION_STATE_OUTSIDE_SPEC:
                return CROSSING_TYPE_EXIT;
            default: // LOCATION_STATE_UNKNOWN or any other state
                return CROSSING_TYPE_ON_BORDER;
        }
    }
    
    // Required Parcelable implementation methods
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Geofence> CREATOR =
            new Parcelable.Creator<Geofence>() {
                public Geofence createFromParcel(Parcel in) {
                    return new Geofence(in);
                }

                public Geofence[] newArray(int size) {
                    return new Geofence[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; a null spec, event or component is written
        // as a null parcelable.
        dest.writeLong(mId);
        dest.writeParcelable(mSpec, flags);
        dest.writeParcelable(mLastBorderEvent, flags);
        dest.writeInt(mCurrentLocationState);
        dest.writeString(mAction);
        dest.writeParcelable(mComponent, flags);
    }

    public String toString() {
        String s = "id=" + mId;
        s += " spec=" + mSpec;
        s += " lastEvent=" + mLastBorderEvent;
        s += " state=" + mCurrentLocationState;
        s += " action=" + mAction;
        s += " comp=" + mComponent;
        return "Geofence{" + s + "}";
    }

}
