package com.cyrovel.kuaifan.gl.cscenter;

import android.content.Context;

/**
 * Keeps the application context for the chat parts (requests, input view, images).
 */
public class ChatInit {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
