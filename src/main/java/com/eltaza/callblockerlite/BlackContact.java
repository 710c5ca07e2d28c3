/*
 * Holds one list entry: contact name, id, photo URI string, user alias, phone numbers and blocking
 * method. It is Parcelable so it can travel in intents and saved-state bundles, and Serializable
 * for Java object serialization.
 */
package com.eltaza.callblockerlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class BlackContact implements Parcelable, Serializable {
    public String name;
    public String id;
    public String photoUriString;
    public String alias;
    public String[] phoneNumbers;
    /**
     * New entries start with the DEFAULT blocking method.
     */
    public SettingsFragment.BlockingMethod method = SettingsFragment.BlockingMethod.DEFAULT;

    public BlackContact() {
    }


    public static final Parcelable.Creator<BlackContact> CREATOR = new Parcelable.Creator<BlackContact>() {
        public BlackContact createFromParcel(Parcel in) {
            return new BlackContact(in);
        }

        public BlackContact[] newArray(int size) {
            return new BlackContact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel out, int flags) {
        // Fields are written in a fixed order (id, name, alias, photo, numbers, method), which the
        // Parcel constructor must read back in the same order.
        out.writeString(id);
        out.writeString(name);
        out.writeString(alias);
        out.writeString(photoUriString);
        out.writeStringArray(phoneNumbers);
        out.writeSerializable(method);
    }

    public BlackContact(Parcel in) {
        id = in.readString();
        name = in.readString();
        alias = in.readString();
        photoUriString = in.readString();
        // createStringArray returns null for an array written as null, so entries without numbers
        // keep a null array after parcelling.
        phoneNumbers = in.createStringArray();
        // The enum was written with writeSerializable, so it is read back the same way and cast.
        method = (SettingsFragment.BlockingMethod)in.readSerializable();
    }

}
