package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a Reward entity: a deal unlocked with points
 */
public class Reward extends Deal {
    /**
     * The points it costs to unlock the reward
     */
    private final long points;
    /**
     * Whether the reward is unlocked and can be redeemed
     */
    private final boolean redeemable;
    /**
     * Whether the reward is redeemed with a card
     */
    private final boolean cardRedemptionEnabled;
    /**
     * Whether the reward stays on the card and is redeemed with it each time it is used
     */
    private final boolean multipleCardRedemptionsEnabled;

    protected Reward(Parcel in) {
        super(in);
        points = in.readLong();
        redeemable = in.readByte() != 0;
        cardRedemptionEnabled = in.readByte() != 0;
        multipleCardRedemptionsEnabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLong(points);
        out.writeByte((byte) (redeemable ? 1 : 0));
        out.writeByte((byte) (cardRedemptionEnabled ? 1 : 0));
        out.writeByte((byte) (multipleCardRedemptionsEnabled ? 1 : 0));
    }

    public static final Parcelable.Creator<Reward> CREATOR
            = new Parcelable.Creator<Reward>() {
        public Reward createFromParcel(Parcel in) {
            return new Reward(in);
        }

        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    public long getPoints() {
        return points;
    }

    public boolean isRedeemable() {
        return redeemable;
    }

    public boolean isCardRedemptionEnabled() {
        return cardRedemptionEnabled;
    }

    public boolean isMultipleCardRedemptionsEnabled() {
        return multipleCardRedemptionsEnabled;
    }
}
