package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Represents a Group entity; Serializable as well, since a list of groups goes into an Intent
 * through putExtra(String, Serializable)
 */
public class Group implements Parcelable, Serializable {
    /**
     * The group id
     */
    private final long id;
    /**
     * The group's name
     */
    private final String name;
    /**
     * Whether the user belongs to the group
     */
    private final boolean belongs;

    protected Group(Parcel in) {
        id = in.readLong();
        name = in.readString();
        belongs = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeByte((byte) (belongs ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Group> CREATOR
            = new Parcelable.Creator<Group>() {
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean doesBelong() {
        return belongs;
    }
}
