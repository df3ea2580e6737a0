package com.drarivio.sdk.entities;

/**
 * Represents a Promos entity: a promotion shown in the promo carousel, with an ad's image and click actions
 */
public class Promos extends Ad {

    private Promos(long id, Media image, String clickToUrl, String clickToCall) {
        super(id, image, clickToUrl, clickToCall);
    }
}
