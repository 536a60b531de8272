package com.cyrovel.kuaifan.gl.cscenter.chatui.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatUtils {

    /**
     * Formats a message time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String DateToString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
    }
}
