/*
 * Holds one border crossing (fix position, accuracy, time, crossing type and whether it was
 * produced from an unknown prior state) and moves it between Android components as a Parcelable.
 * Geofence.eventForLocation builds instances through the package-private constructor. CREATOR
 * rebuilds them through the private Parcel constructor, which must read fields in exactly the
 * order writeToParcel writes them.
 */
package com.fenlazo.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Record of one border crossing, passed between components as a Parcelable under
 * EXTRA_BORDER_EVENT. The date must be non-null because writeToParcel, equals, hashCode and
 * toString all dereference it.
 */
public class BorderEvent implements Parcelable {

    private double mLatitude;
    private double mLongitude;
    private float mAccuracy;
    private Date mDate;
    private int mCrossingType;
    private boolean mInitialState;

    public static final String EXTRA_BORDER_EVENT = "fenlazo.intent.extra.EVENT";

    BorderEvent(double latitude, double longitude, float accuracy, Date date, int crossingType, boolean initialState) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mAccuracy = accuracy;
        this.mDate = date;
        this.mCrossingType = crossingType;
        this.mInitialState = initialState;
    }

    private BorderEvent(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mAccuracy = in.readFloat();
        // The date travels as its millisecond timestamp, so a round trip yields a new Date that is
        // equal to, but not the same object as, the original.
        mDate = new Date(in.readLong());
        mCrossingType = in.readInt();
        // The flag travels as one byte, and any nonzero byte reads back as true.
        mInitialState = in.readByte() != 0x00;
    }

    public int getCrossingType() { return mCrossingType; }

    public Date getDate() { return mDate; }

    public double getLatitude() { return mLatitude; }

    public double getLongitude() { return mLongitude; }

    public float getAccuracy() { return mAccuracy; }

    public boolean isInitialState() { return mInitialState; }

    // Required Parcelable implementation methods
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BorderEvent> CREATOR =
            new Parcelable.Creator<BorderEvent>() {
                public BorderEvent createFromParcel(Parcel in) {
                    return new BorderEvent(in);
                }

                public BorderEvent[] newArray(int size) {
                    return new BorderEvent[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (double, double, float, long, int, byte) must match the read order in
        // the Parcel constructor, or every later field is misread.
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mAccuracy);
        dest.writeLong(mDate.getTime());
        dest.writeInt(mCrossingType);
        dest.writeByte((byte) (mInitialState ? 0x01 : 0x00));
    }

    @Override
    public boolean equals(Object o) {
        // Subclasses of BorderEvent also pass this check; after it, all six fields must match
        // exactly for equality.
        if (o == null || !(o instanceof BorderEvent)) return false;

        BorderEvent be = (BorderEvent) o;
        if (be.getLatitude() != mLatitude) return false;
        if (be.getLongitude() != mLongitude) return false;
        if (be.getAccuracy() != mAccuracy) return false;
        if (!be.getDate().equals(mDate)) return false;
        if (be.getCrossingType() != mCrossingType) return false;
        if (be.isInitialState() != mInitialState) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Equal events have equal dates and crossing types.
        return 31 * mDate.hashCode() + mCrossingType;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("BorderEvent{");
        // Events produced from an unknown prior state are marked before the coordinates.
        if (mInitialState) b.append(" (initial) ");
        b.append("lat=");
        b.append(mLatitude);
        b.append(" long=");
        b.append(mLongitude);
        b.append(" acc=");
        b.append(mAccuracy);
        b.append(" date=");
        b.append(mDate.toString());
        b.append(" type=");
        b.append(mCrossingType);
        b.append("}");
        return b.toString();
    }
}
