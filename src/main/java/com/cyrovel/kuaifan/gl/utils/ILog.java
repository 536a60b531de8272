package com.cyrovel.kuaifan.gl.utils;

import android.util.Log;

/**
 * Log output of the app.
 */
public class ILog {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
