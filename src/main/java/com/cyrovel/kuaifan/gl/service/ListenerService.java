package com.cyrovel.kuaifan.gl.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyrovel.kuaifan.gl.vpn.utils.Utils;

/**
 * Long-running service that the splash and the login start once (see Util.isServiceWorked). It
 * runs in the foreground with its notification.
 */
public class ListenerService extends Service {

    private static final int NOTIFY_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ID, Utils.notification(this, "vpn_listener", null));
        return START_STICKY;
    }
}
