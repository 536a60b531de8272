package com.cyrovel.kuaifan.gl.vpn.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.HomeActivity;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.vpn.AccelVpnService;

public class Utils {

    /**
     * Starts the VPN service again (e.g. after boot) when it was on and the user has already
     * given the VPN consent.
     */
    public static void startSsService(Context context) {
        if (SPUtil.getBoolean("key.vpnstate", false) && VpnService.prepare(context) == null) {
            Intent intent = new Intent(context, AccelVpnService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * The ongoing notification of a foreground service: the app's name and the given text; a
     * tap brings the home screen to the front.
     */
    public static Notification notification(Service service, String channelId, String text) {
        CharSequence label = service.getApplicationInfo().loadLabel(service.getPackageManager());
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId, label,
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(service, channelId);
        } else {
            builder = new Notification.Builder(service);
        }
        Intent intent = new Intent(service, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(label)
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(service, 0, intent, 0))
                .build();
    }
}
