package com.cyrovel.kuaifan.gl.cscenter.chatui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /** Longest side of a decoded image; larger files are sampled down by powers of two. */
    private static final int MAX_SIDE = 800;

    /**
     * Decodes the image file at filePath, sampled down until both sides are at most MAX_SIDE.
     * Gives null when the file is no readable image.
     */
    public static Bitmap compressImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_SIDE || options.outHeight / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(filePath, options);
    }
}
