package com.drarivio.sdk.entities;

/**
 * Represents a Promos entity: a promotion shown in the promo carousel
 */
public class Promos {
    /**
     * The promo id
     */
    private final long id;
    /**
     * The promo's image
     */
    private final Media image;
    /**
     * The URL opened when the promo is clicked
     */
    private final String clickToUrl;
    /**
     * The phone number dialed when the promo is clicked
     */
    private final String clickToCall;

    private Promos(long id, Media image, String clickToUrl, String clickToCall) {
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
