/*
 * Immutable event record passed between Android components as a Parcel. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them: id, name, description, start
 * and end dates, phone, email, url. Any field added or moved must change in both places together.
 * Getters return the fields as read.
 */
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Represents an Event entity
 */
public class Event implements Parcelable {
    /**
     * The event id
     */
    private final long id;
    /**
     * The event's name
     */
    private final String name;
    /**
     * The event's description
     */
    private final String description;
    /**
     * When the event starts
     */
    private final Date startDate;
    /**
     * When the event ends
     */
    private final Date endDate;
    /**
     * The contact phone number
     */
    private final String phone;
    /**
     * The contact e-mail address
     */
    private final String email;
    /**
     * The event's web site
     */
    private final String url;

    protected Event(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        // Dates travel as Serializable values; the cast expects the writer to have put a Date, or
        // null, at this position.
        startDate = (Date) in.readSerializable();
        endDate = (Date) in.readSerializable();
        phone = in.readString();
        email = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeSerializable(startDate);
        out.writeSerializable(endDate);
        out.writeString(phone);
        out.writeString(email);
        out.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this up by the name CREATOR to rebuild Events, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<Event> CREATOR
            = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the Date held by the event, not a copy, so a caller that changes it changes the
     * event.
     */
    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }
}
