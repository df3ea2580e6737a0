package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Product;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The product catalogue.
 */
public class ProductsService {

    /**
     * Find the products that match the filters and product types, each a comma separated list or null.
     */
    public static void findAll(String filters, String productTypes, Callback<List<Product>> callback) {
        ServiceClient.get("products", new TypeToken<List<Product>>() {
        }.getType(), callback, "filters", filters, "productTypes", productTypes);
    }
}
