/*
 * Stand-in for Google Play billing (the in-app billing helper classes). No store is present: setup
 * succeeds, nothing is owned, and a purchase flow ends unpaid. A purchase only arrives the way
 * the store delivers it, as the result of request 10001 handed to handleActivityResult.
 */
package com.cyrovel.kuaifan.gl.pay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;

import java.util.Collections;

/**
 * In-app billing helper. One asynchronous operation at a time; results are delivered on the
 * main thread.
 *
 * There is no store, so no purchase signature can be checked here: a purchase is handed on as
 * the store sent it, and the app's server decides whether it is genuine.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /** Extras of the store's purchase result. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean asyncInProgress;
    private String asyncOperation = "";

    /** Request code and listener of the last purchase flow, for handleActivityResult. */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation starts while another one is running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the store's key for purchase signatures; unused, since no
     *                        signature can be checked without the store
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        handler.post(() -> listener.onIabSetupFinished(
                new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    /** Reports the owned purchases: none, as nothing is bought without a store. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        handler.post(() -> {
            flagEndAsync();
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                    new Inventory(Collections.<Purchase>emptyList()));
        });
    }

    /**
     * Starts buying sku. The store's purchase screen would answer through
     * {@link #handleActivityResult} with requestCode; there is no such screen here, so the flow
     * ends unpaid as when that screen closes without payment, unless a result for requestCode
     * has arrived first.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        this.requestCode = requestCode;
        this.purchaseListener = listener;
        logDebug("Purchase flow for " + sku + ", payload " + extraData + ": no store to pay in.");
        handler.post(() -> {
            if (!"launchPurchaseFlow".equals(asyncOperation)) return;
            flagEndAsync();
            reportPurchase(new IabResult(IABHELPER_USER_CANCELLED, "Purchase ended unpaid."), null);
        });
    }

    /**
     * Handles the store's answer to a purchase flow; true when requestCode is the flow's.
     * A RESULT_OK answer carries RESPONSE_CODE, INAPP_PURCHASE_DATA (the purchase JSON) and
     * INAPP_DATA_SIGNATURE; a successful one is reported as a Purchase to the flow's listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) return false;
        flagEndAsync();
        if (data == null) {
            reportPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                reportPurchase(new IabResult(IABHELPER_UNKNOWN_ERROR,
                        "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(purchaseData);
            } catch (JSONException e) {
                reportPurchase(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            logDebug("Purchase data: " + purchaseData);
            reportPurchase(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            reportPurchase(new IabResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            reportPurchase(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            reportPurchase(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /** Consumes an owned purchase, so that its sku can be bought again. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        handler.post(() -> {
            flagEndAsync();
            IabResult result = TextUtils.isEmpty(purchase.getToken())
                    ? new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing token for sku " + purchase.getSku())
                    : new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            listener.onConsumeFinished(purchase, result);
        });
    }

    /** Marks the running asynchronous operation, if any, as ended. */
    public void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** Drops every pending result and the purchase listener. */
    public void disposeWhenFinished() {
        handler.removeCallbacksAndMessages(null);
        purchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    private void reportPurchase(IabResult result, Purchase purchase) {
        if (purchaseListener != null) purchaseListener.onIabPurchaseFinished(result, purchase);
    }

    /** The store leaves RESPONSE_CODE out when it is OK; it may send it as int or long. */
    private static int getResponseCode(Bundle extras) {
        Object code = extras == null ? null : extras.get(RESPONSE_CODE);
        if (code == null) return BILLING_RESPONSE_RESULT_OK;
        if (code instanceof Number) return ((Number) code).intValue();
        return IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d(TAG, msg);
    }
}
