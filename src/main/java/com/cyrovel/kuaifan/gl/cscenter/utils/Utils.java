package com.cyrovel.kuaifan.gl.cscenter.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;

public class Utils {

    /**
     * Decodes Base64 image data (as written by bitmapToString) into a bitmap.
     */
    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Encodes a bitmap as JPEG (quality 80) in Base64 without line breaks.
     */
    public static String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The data URL prefix for a file, "data:&lt;mime&gt;;base64,", with the MIME type guessed
     * from the file name (image/jpeg when unknown).
     */
    public static String getMimeType(String filePath) {
        String mime = URLConnection.guessContentTypeFromName(filePath);
        if (mime == null) {
            mime = "image/jpeg";
        }
        return "data:" + mime + ";base64,";
    }
}
