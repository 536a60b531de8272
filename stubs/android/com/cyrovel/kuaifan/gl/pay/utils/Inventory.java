/*
 * Stand-in for Google Play billing (the in-app billing helper classes). No store is present: setup
 * succeeds, nothing is owned, and a purchase flow ends unpaid. A purchase only arrives the way
 * the store delivers it, as the result of request 10001 handed to handleActivityResult.
 */
package com.cyrovel.kuaifan.gl.pay.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the store reports as owned, by sku.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    Inventory(List<Purchase> owned) {
        for (Purchase purchase : owned) purchases.put(purchase.getSku(), purchase);
    }

    /** The owned purchase of that sku, or null. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
