/*
 * Fetches the signed-in user's points asynchronously through ServiceClient.
 */
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Points;

/**
 * The signed-in user's points.
 */
public class PointsService {

    public static void getPoints(Callback<Points> callback) {
        ServiceClient.get("points", Points.class, callback);
    }
}
