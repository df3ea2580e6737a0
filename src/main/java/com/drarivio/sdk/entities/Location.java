package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Represents a Location entity
 */
public class Location implements Parcelable {
    /**
     * The location id
     */
    private final long id;
    /**
     * The location's name
     */
    private final String name;
    /**
     * The location's description
     */
    private final String description;
    /**
     * The name of the contact person
     */
    private final String contactName;
    /**
     * The contact phone number
     */
    private final String phone;
    /**
     * The contact e-mail address
     */
    private final String email;
    /**
     * The street address
     */
    private final String address1;
    /**
     * The city
     */
    private final String city;
    /**
     * The state or province
     */
    private final String stateOrProvince;
    /**
     * The postal code
     */
    private final String postalCode;
    /**
     * The location's web site
     */
    private final String url;
    /**
     * The latitude in degrees
     */
    private final double latitude;
    /**
     * The longitude in degrees
     */
    private final double longitude;
    /**
     * The distance in kilometres from the position the locations were searched from, 0 if unknown
     */
    private final double distance;
    /**
     * Whether entering the geofence raises a notification
     */
    private final boolean geoNotificationEnabled;
    /**
     * The geofence radius in metres
     */
    private final int geoFenceRadius;
    /**
     * The text of the geofence notification
     */
    private final String geoEnterNotificationText;
    /**
     * Whether coming near the location's beacon raises a notification
     */
    private final boolean beaconNotificationEnabled;
    /**
     * The beacon's "uuid,major,minor" identifier
     */
    private final String beaconIdentifier;
    /**
     * The text of the beacon notification
     */
    private final String beaconEnterNotificationText;
    /**
     * Whether a notification for this location opens it for a check-in
     */
    private final boolean checkinEnabled;
    /**
     * How near, in metres, the device must be to check in
     */
    private final int checkinRadius;
    /**
     * Named attributes, such as "points", "BANNER" or "backgroundAutoCheckin"
     */
    private final Map<String, String> attributes;

    @SuppressWarnings("unchecked")
    protected Location(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        contactName = in.readString();
        phone = in.readString();
        email = in.readString();
        address1 = in.readString();
        city = in.readString();
        stateOrProvince = in.readString();
        postalCode = in.readString();
        url = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        distance = in.readDouble();
        geoNotificationEnabled = in.readByte() != 0;
        geoFenceRadius = in.readInt();
        geoEnterNotificationText = in.readString();
        beaconNotificationEnabled = in.readByte() != 0;
        beaconIdentifier = in.readString();
        beaconEnterNotificationText = in.readString();
        checkinEnabled = in.readByte() != 0;
        checkinRadius = in.readInt();
        attributes = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeString(contactName);
        out.writeString(phone);
        out.writeString(email);
        out.writeString(address1);
        out.writeString(city);
        out.writeString(stateOrProvince);
        out.writeString(postalCode);
        out.writeString(url);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeDouble(distance);
        out.writeByte((byte) (geoNotificationEnabled ? 1 : 0));
        out.writeInt(geoFenceRadius);
        out.writeString(geoEnterNotificationText);
        out.writeByte((byte) (beaconNotificationEnabled ? 1 : 0));
        out.writeString(beaconIdentifier);
        out.writeString(beaconEnterNotificationText);
        out.writeByte((byte) (checkinEnabled ? 1 : 0));
        out.writeInt(checkinRadius);
        out.writeMap(attributes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Location> CREATOR
            = new Parcelable.Creator<Location>() {
        public Location createFromParcel(Parcel in) {
            return new Location(in);
        }

        public Location[] newArray(int size) {
            return new Location[size];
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

    public String getContactName() {
        return contactName;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress1() {
        return address1;
    }

    public String getCity() {
        return city;
    }

    public String getStateOrProvince() {
        return stateOrProvince;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getUrl() {
        return url;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistance() {
        return distance;
    }

    public boolean isGeoNotificationEnabled() {
        return geoNotificationEnabled;
    }

    public int getGeoFenceRadius() {
        return geoFenceRadius;
    }

    public String getGeoEnterNotificationText() {
        return geoEnterNotificationText;
    }

    public boolean isBeaconNotificationEnabled() {
        return beaconNotificationEnabled;
    }

    public String getBeaconIdentifier() {
        return beaconIdentifier;
    }

    public String getBeaconEnterNotificationText() {
        return beaconEnterNotificationText;
    }

    public boolean isCheckinEnabled() {
        return checkinEnabled;
    }

    public int getCheckinRadius() {
        return checkinRadius;
    }

    public boolean hasAttribute(String key) {
        return attributes != null && attributes.containsKey(key);
    }

    public String getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }
}
