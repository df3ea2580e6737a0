package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Map;

/**
 * Represents a Media entity: an image, document or kiosk tile
 */
public class Media implements Parcelable, Serializable {
    /**
     * The media id
     */
    private final long id;
    /**
     * The display name
     */
    private final String name;
    /**
     * The display description
     */
    private final String description;
    /**
     * The URL of the media's content
     */
    private final String url;
    /**
     * The MIME type of the content
     */
    private final String mimeType;
    /**
     * The URL of an image showing the media
     */
    private final String imageUrl;
    /**
     * The URL of a thumbnail image of the media
     */
    private final String thumbUrl;
    /**
     * Named attributes, such as "openAction" of a kiosk tile
     */
    private final Map<String, String> attributes;

    @SuppressWarnings("unchecked")
    protected Media(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        url = in.readString();
        mimeType = in.readString();
        imageUrl = in.readString();
        thumbUrl = in.readString();
        attributes = in.readHashMap(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeString(url);
        out.writeString(mimeType);
        out.writeString(imageUrl);
        out.writeString(thumbUrl);
        out.writeMap(attributes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Media> CREATOR
            = new Parcelable.Creator<Media>() {
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        public Media[] newArray(int size) {
            return new Media[size];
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

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getAttribute(String key) {
        return attributes == null ? null : attributes.get(key);
    }
}
