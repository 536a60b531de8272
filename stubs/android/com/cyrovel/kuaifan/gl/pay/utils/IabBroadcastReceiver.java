/*
 * Stand-in for Google Play billing (the in-app billing helper classes). No store is present: setup
 * succeeds, nothing is owned, and a purchase flow ends unpaid. A purchase only arrives the way
 * the store delivers it, as the result of request 10001 handed to handleActivityResult.
 */
package com.cyrovel.kuaifan.gl.pay.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the store's "purchases updated" broadcast; tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.receivedBroadcast();
    }
}
