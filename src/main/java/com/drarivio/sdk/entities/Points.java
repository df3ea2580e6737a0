/*
 * Holds one immutable points transaction and makes it Parcelable, so it can be passed in intents
 * and bundles. Strings are written directly, while each nullable Integer is preceded by a presence
 * byte. The parcel constructor must read the fields in the exact order that writeToParcel writes
 * them. equals and hashCode cover all five fields, with two nulls treated as equal.
 */
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a Points entity
 */
public class Points implements Parcelable {
    /**
     * The type of points
     */
    private final String type;
    /**
     * User description of what this points transaction relates to
     */
    private final String details;
    /**
     * The amount of points
     */
    private final Integer total;
    /**
     * The accumulated points total for this account
     */
    private final Integer accumulatedTotal;
    /**
     * The source merchant
     */
    private final Integer merchantId;

    /**
     * Reads in write order: type, details, then for each Integer a byte where 0 means null and any
     * other value means an int follows; reordering either side shifts every later read.
     */
    protected Points(Parcel in) {
        type = in.readString();
        details = in.readString();
        if (in.readByte() == 0) {
            total = null;
        } else {
            total = in.readInt();
        }
        if (in.readByte() == 0) {
            accumulatedTotal = null;
        } else {
            accumulatedTotal = in.readInt();
        }
        if (in.readByte() == 0) {
            merchantId = null;
        } else {
            merchantId = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type);
        out.writeString(details);
        // For example, a null total and an accumulatedTotal of 120 write byte 0, then byte 1
        // followed by int 120, so the reader gets null and 120.
        if (total == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeInt(this.total);
        }
        if (accumulatedTotal == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeInt(this.accumulatedTotal);
        }
        if (merchantId == null) {
            out.writeByte((byte) 0);
        } else {
            out.writeByte((byte) 1);
            out.writeInt(this.merchantId);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Parcelable requires this field to rebuild instances; newArray supplies typed arrays for
     * lists of Points.
     */
    public static final Parcelable.Creator<Points> CREATOR
            = new Parcelable.Creator<Points>() {
        public Points createFromParcel(Parcel in) {
            return new Points(in);
        }

        public Points[] newArray(int size) {
            return new Points[size];
        }
    };

    public String getType() {
        return type;
    }

    public String getDetails() {
        return details;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getAccumulatedTotal() {
        return accumulatedTotal;
    }

    public Integer getMerchantId() {
        return merchantId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals a Points, which keeps
        // equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        Points points = (Points) o;

        // Each field check is null-safe: two nulls match, but a null and a value do not.
        if (type != null ? !type.equals(points.type) : points.type != null) return false;
        if (details != null ? !details.equals(points.details) : points.details != null)
            return false;
        if (total != null ? !total.equals(points.total) : points.total != null) return false;
        if (accumulatedTotal != null ? !accumulatedTotal.equals(points.accumulatedTotal) : points.accumulatedTotal != null)
            return false;
        return !(merchantId != null ? !merchantId.equals(points.merchantId) : points.merchantId != null);

    }

    @Override
    public int hashCode() {
        // Null fields contribute 0 and each step multiplies by 31, so objects that are equal under
        // equals get the same hash.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (details != null ? details.hashCode() : 0);
        result = 31 * result + (total != null ? total.hashCode() : 0);
        result = 31 * result + (accumulatedTotal != null ? accumulatedTotal.hashCode() : 0);
        result = 31 * result + (merchantId != null ? merchantId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Points{" +
                "type='" + type + '\'' +
                ", details='" + details + '\'' +
                ", total=" + total +
                ", accumulatedTotal=" + accumulatedTotal +
                ", merchantId=" + merchantId +
                '}';
    }

}
