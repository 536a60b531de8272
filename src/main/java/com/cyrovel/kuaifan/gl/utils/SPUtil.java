/*
 * Static wrapper around one private SharedPreferences file, fetched from the app context on every
 * call. Getters fall back to "", 0 or the given default when a key is absent. Every writer uses
 * commit, so the value is on disk when the call returns, and the calling thread waits for the
 * write.
 */
package com.cyrovel.kuaifan.gl.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrovel.kuaifan.gl.GTCInit;

/**
 * The app's settings, one SharedPreferences file.
 */
public class SPUtil {

    private static final String FILE_NAME = "gtc_config";

    private static SharedPreferences sp() {
        return GTCInit.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", which callers test with TextUtils.isEmpty to mean unset.
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).commit();
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }

    /**
     * Removes every key in this file, including the cached URL list and md5 that GetUrlDefault and
     * Util.getModel rely on.
     */
    public static void clear() {
        sp().edit().clear().commit();
    }
}
