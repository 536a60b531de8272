package com.cyrovel.kuaifan.gl.utils;

import android.content.Context;

import com.cyrovel.kuaifan.gl.GTCInit;

import java.io.File;

/**
 * Clears the app's cache directories.
 */
public class CacheUtils {

    /**
     * Empties the internal and the external cache directory (the directories themselves stay).
     */
    public static void clearAppUserData() {
        Context context = GTCInit.getContext();
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }
}
