package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Represents a Deal entity
 */
public class Deal implements Parcelable, Comparable<Deal> {
    /**
     * The deal id
     */
    private final long id;
    /**
     * The deal's name
     */
    private final String name;
    /**
     * The deal's description
     */
    private final String description;
    /**
     * The deal's legal terms
     */
    private final String legalese;
    /**
     * The code the user shows to redeem the deal
     */
    private final String code;
    /**
     * When the deal expires, or null if it does not
     */
    private final Date endDate;
    /**
     * The deal's image
     */
    private final Media image;
    /**
     * Whether the deal is redeemed in the app by scratching
     */
    private final boolean appRedemptionEnabled;
    /**
     * Whether the deal is a goal deal
     */
    private final boolean goalEnabled;
    /**
     * Whether the deal is a wellness deal
     */
    private final boolean wellnessEnabled;
    /**
     * The quantity to buy to meet the goal
     */
    private final int targetGoalQuantity;
    /**
     * The quantity bought so far
     */
    private final int currentGoalQuantity;
    /**
     * The second (wellness) target quantity
     */
    private final int targetGoalQuantity2;
    /**
     * The second (wellness) quantity so far
     */
    private final int currentGoalQuantity2;
    /**
     * The amount to spend to meet the goal, in cents
     */
    private final int targetGoalAmount;
    /**
     * The amount spent so far, in cents
     */
    private final int currentGoalAmount;
    /**
     * How many times the goal can be met, 0 for no limit
     */
    private final int maximumMetGoals;
    /**
     * How many times the goal has been met
     */
    private final int totalMetGoals;

    protected Deal(Parcel in) {
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        legalese = in.readString();
        code = in.readString();
        endDate = (Date) in.readSerializable();
        image = in.readParcelable(Media.class.getClassLoader());
        appRedemptionEnabled = in.readByte() != 0;
        goalEnabled = in.readByte() != 0;
        wellnessEnabled = in.readByte() != 0;
        targetGoalQuantity = in.readInt();
        currentGoalQuantity = in.readInt();
        targetGoalQuantity2 = in.readInt();
        currentGoalQuantity2 = in.readInt();
        targetGoalAmount = in.readInt();
        currentGoalAmount = in.readInt();
        maximumMetGoals = in.readInt();
        totalMetGoals = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(description);
        out.writeString(legalese);
        out.writeString(code);
        out.writeSerializable(endDate);
        out.writeParcelable(image, flags);
        out.writeByte((byte) (appRedemptionEnabled ? 1 : 0));
        out.writeByte((byte) (goalEnabled ? 1 : 0));
        out.writeByte((byte) (wellnessEnabled ? 1 : 0));
        out.writeInt(targetGoalQuantity);
        out.writeInt(currentGoalQuantity);
        out.writeInt(targetGoalQuantity2);
        out.writeInt(currentGoalQuantity2);
        out.writeInt(targetGoalAmount);
        out.writeInt(currentGoalAmount);
        out.writeInt(maximumMetGoals);
        out.writeInt(totalMetGoals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Deal> CREATOR
            = new Parcelable.Creator<Deal>() {
        public Deal createFromParcel(Parcel in) {
            return new Deal(in);
        }

        public Deal[] newArray(int size) {
            return new Deal[size];
        }
    };

    /**
     * Orders by expiration date, deals without one first
     */
    @Override
    public int compareTo(Deal other) {
        if (endDate == null)
            return other.endDate == null ? 0 : -1;
        if (other.endDate == null)
            return 1;
        return endDate.compareTo(other.endDate);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLegalese() {
        return legalese;
    }

    public String getCode() {
        return code;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Media getImage() {
        return image;
    }

    public boolean isAppRedemptionEnabled() {
        return appRedemptionEnabled;
    }

    public boolean isGoalEnabled() {
        return goalEnabled;
    }

    public boolean isWellnessEnabled() {
        return wellnessEnabled;
    }

    public int getTargetGoalQuantity() {
        return targetGoalQuantity;
    }

    public int getCurrentGoalQuantity() {
        return currentGoalQuantity;
    }

    public int getTargetGoalQuantity2() {
        return targetGoalQuantity2;
    }

    public int getCurrentGoalQuantity2() {
        return currentGoalQuantity2;
    }

    public int getTargetGoalAmount() {
        return targetGoalAmount;
    }

    public int getCurrentGoalAmount() {
        return currentGoalAmount;
    }

    public int getMaximumMetGoals() {
        return maximumMetGoals;
    }

    public int getTotalMetGoals() {
        return totalMetGoals;
    }
}
