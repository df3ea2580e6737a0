package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Reward;
import com.google.gson.reflect.TypeToken;

import java.util.Comparator;
import java.util.List;

/**
 * Rewards: lists, details, purchase (unlock) with points, redemption.
 */
public class RewardsService {

    private static final java.lang.reflect.Type LIST = new TypeToken<List<Reward>>() {
    }.getType();

    /**
     * Orders rewards by the points they cost, cheapest first.
     */
    public static final Comparator<Reward> rewardComparator = new Comparator<Reward>() {
        @Override
        public int compare(Reward a, Reward b) {
            return Long.compare(a.getPoints(), b.getPoints());
        }
    };

    public static void getRewards(Callback<List<Reward>> callback) {
        ServiceClient.get("rewards", LIST, callback);
    }

    public static void getReward(long id, Callback<Reward> callback) {
        ServiceClient.get("rewards/" + id, Reward.class, callback);
    }

    public static void getRewardsAtLocation(Location location, Callback<List<Reward>> callback) {
        ServiceClient.get("rewards", LIST, callback, "locationId", Long.toString(location.getId()));
    }

    /**
     * Unlock a reward by spending the user's points on it.
     */
    public static void purchaseReward(Reward reward, Callback<Void> callback) {
        ServiceClient.post("rewards/" + reward.getId() + "/purchase", null, Void.class, callback);
    }

    /**
     * Redeem an unlocked reward.
     *
     * @param purchase unlock it with points first, in the same request
     */
    public static void redeemReward(Reward reward, boolean purchase, Callback<Void> callback) {
        ServiceClient.post("rewards/" + reward.getId() + "/redeem", null, Void.class, callback, "purchase", Boolean.toString(purchase));
    }
}
