package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Ad;

/**
 * Ads for a page context.
 */
public class AdsService {

    public enum Type {
        AD_BANNER,
        AD_SPONSOR
    }

    /**
     * Get the ad of this type for the page context; a context with no ad gives null.
     */
    public static void getAd(String adContext, Type type, Callback<Ad> callback) {
        ServiceClient.get("ads", Ad.class, callback, "context", adContext, "type", type.name());
    }
}
