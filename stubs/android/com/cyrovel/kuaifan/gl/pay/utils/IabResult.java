/*
 * Stand-in for Google Play billing (the in-app billing helper classes). No store is present: setup
 * succeeds, nothing is owned, and a purchase flow ends unpaid. A purchase only arrives the way
 * the store delivers it, as the result of request 10001 handed to handleActivityResult.
 */
package com.cyrovel.kuaifan.gl.pay.utils;

/**
 * Outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
