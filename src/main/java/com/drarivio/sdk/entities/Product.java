package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a Product entity; Serializable as the favourites file stores it
 */
public class Product implements Parcelable, Serializable, Comparable<Product> {
    /**
     * The product id
     */
    private final long id;
    /**
     * The product's title
     */
    private final String title;
    /**
     * The product's description
     */
    private final String description;
    /**
     * When the product was introduced
     */
    private final Date introDate;
    /**
     * When the product was last revised
     */
    private final Date revDate;
    /**
     * Whether the product may be sent by e-mail
     */
    private final boolean emailable;
    /**
     * The product's document or video
     */
    private final Media media;

    protected Product(Parcel in) {
        id = in.readLong();
        title = in.readString();
        description = in.readString();
        introDate = (Date) in.readSerializable();
        revDate = (Date) in.readSerializable();
        emailable = in.readByte() != 0;
        media = in.readParcelable(Media.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(title);
        out.writeString(description);
        out.writeSerializable(introDate);
        out.writeSerializable(revDate);
        out.writeByte((byte) (emailable ? 1 : 0));
        out.writeParcelable(media, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    public long getId() {
        return id;
    }

    /**
     * Products sort by title.
     */
    @Override
    public int compareTo(Product other) {
        return String.valueOf(title).compareToIgnoreCase(String.valueOf(other.title));
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Date getIntroDate() {
        return introDate;
    }

    public Date getRevDate() {
        return revDate;
    }

    public boolean isEmailable() {
        return emailable;
    }

    public Media getMedia() {
        return media;
    }
}
