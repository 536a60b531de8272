/*
 * Stand-in for Google Play billing (the in-app billing helper classes). No store is present: setup
 * succeeds, nothing is owned, and a purchase flow ends unpaid. A purchase only arrives the way
 * the store delivers it, as the result of request 10001 handed to handleActivityResult.
 */
package com.cyrovel.kuaifan.gl.pay.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it in its purchase JSON.
 */
public class Purchase {

    private final String originalJson;
    private final String orderId;
    private final String packageName;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    /** The extra data given to launchPurchaseFlow; this app puts its order id there. */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    /** The purchase JSON exactly as the store sent it. */
    public String getOriginalJson() {
        return originalJson;
    }

    String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "Purchase(order " + orderId + ", " + packageName + ", sku " + sku + ", time "
                + purchaseTime + ", state " + purchaseState + ")";
    }
}
