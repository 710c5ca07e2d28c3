/*
 * Records one blocked call (name, number, time and photo URI, all as strings). It is Parcelable
 * for intents and bundles, and Serializable for Java object serialization.
 */
package com.eltaza.callblockerlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BlockedCall implements Parcelable, Serializable {

    public String name;
    public String number;
    /**
     * The call time, kept as a string.
     */
    public String epochTime;
    public String photoUri;

    public BlockedCall() {}

    public static final Parcelable.Creator<BlockedCall> CREATOR = new Creator<BlockedCall>() {
        @Override
        public BlockedCall createFromParcel(Parcel in) {
            return new BlockedCall(in);
        }

        @Override
        public BlockedCall[] newArray(int size) {
            return new BlockedCall[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order number, name, epochTime, photoUri, which the Parcel
        // constructor must read back in the same order.
        dest.writeString(number);
        dest.writeString(name);
        dest.writeString(epochTime);
        dest.writeString(photoUri);
    }

    public BlockedCall(Parcel in) {
        number = in.readString();
        name = in.readString();
        epochTime = in.readString();
        photoUri = in.readString();
    }
}
