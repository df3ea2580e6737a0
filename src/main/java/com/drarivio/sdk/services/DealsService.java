/*
 * Wraps the deal endpoints as asynchronous calls through ServiceClient, each building a path from
 * the deal's id and handing the callback on for the result.
 */
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Reward;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Deals: lists, details, a deal's message, redemption.
 */
public class DealsService {

    /**
     * The TypeToken keeps the List<Deal> element type that erasure would drop, so the response
     * decodes into Deal objects.
     */
    private static final java.lang.reflect.Type LIST = new TypeToken<List<Deal>>() {
    }.getType();

    public static void getDeals(Callback<List<Deal>> callback) {
        ServiceClient.get("deals", LIST, callback);
    }

    public static void getDeal(long id, Callback<Deal> callback) {
        ServiceClient.get("deals/" + id, Deal.class, callback);
    }

    public static void getDealsAtLocation(Location location, Callback<List<Deal>> callback) {
        ServiceClient.get("deals", LIST, callback, "locationId", Long.toString(location.getId()));
    }

    /**
     * The deal's message (a reward's own, for a Reward), as text for the user.
     */
    public static void getDealMessage(Deal deal, Callback<String> callback) {
        // Reward is a Deal, so one method serves both: a Reward with id 7 reads
        // "rewards/7/message", a plain Deal with id 7 reads "deals/7/message".
        ServiceClient.get((deal instanceof Reward ? "rewards/" : "deals/") + deal.getId() + "/message", String.class, callback);
    }

    public static void redeemDeal(Deal deal, Callback<Void> callback) {
        ServiceClient.post("deals/" + deal.getId() + "/redeem", null, Void.class, callback);
    }
}
