package com.drarivio.sdk.entities;

/**
 * Represents an Ad entity
 */
public class Ad {
    /**
     * The ad id
     */
    private final long id;
    /**
     * The ad's image
     */
    private final Media image;
    /**
     * The URL opened when the ad is clicked
     */
    private final String clickToUrl;
    /**
     * The phone number dialed when the ad is clicked
     */
    private final String clickToCall;

    protected Ad(long id, Media image, String clickToUrl, String clickToCall) {
        this.id = id;
        this.image = image;
        this.clickToUrl = clickToUrl;
        this.clickToCall = clickToCall;
    }

    public long getId() {
        return id;
    }

    public Media getImage() {
        return image;
    }

    public String getClickToUrl() {
        return clickToUrl;
    }

    public String getClickToCall() {
        return clickToCall;
    }
}
