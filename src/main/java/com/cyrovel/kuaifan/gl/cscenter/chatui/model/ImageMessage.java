package com.cyrovel.kuaifan.gl.cscenter.chatui.model;

import android.graphics.Bitmap;

/**
 * An image message. A sent one keeps the picked file's path and its compressed bitmap; the URL
 * arrives as the message text once the upload succeeds.
 */
public class ImageMessage extends IMessage {

    private Bitmap bitmap;
    private String imagePath;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
