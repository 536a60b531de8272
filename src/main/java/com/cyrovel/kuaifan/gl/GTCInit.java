package com.cyrovel.kuaifan.gl;

import android.content.Context;

import com.cyrovel.kuaifan.gl.vpn.database.DBHelper;
import com.cyrovel.kuaifan.gl.vpn.database.ProfileManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * App-wide handles: the application context, the thread pool that runs request modules and the
 * VPN profile store.
 */
public class GTCInit {

    /** Sub-version of the build, sent with every request as "zibanben". */
    public static final String APP_ZIBANBEN = "1";

    private static Context context;
    private static ExecutorService executor;
    private static ProfileManager profileManager;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        executor = Executors.newCachedThreadPool();
    }

    public static Context getContext() {
        return context;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Opened on first use; profile 1 (the one the VPN service loads) is created if missing.
     */
    public static synchronized ProfileManager getProfileManager() {
        if (profileManager == null) {
            profileManager = new ProfileManager(new DBHelper(context));
            profileManager.createProfile();
        }
        return profileManager;
    }
}
