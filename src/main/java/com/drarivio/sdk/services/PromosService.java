/*
 * Fetches the promos for one page context, passing the context as a query value and decoding the
 * response as a list.
 */
package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Promos;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Promos for a page context.
 */
public class PromosService {

    public static void getPromos(String promoContext, Callback<List<Promos>> callback) {
        ServiceClient.get("promos", new TypeToken<List<Promos>>() {
        }.getType(), callback, "context", promoContext);
    }
}
