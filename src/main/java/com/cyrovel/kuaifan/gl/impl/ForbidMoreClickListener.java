/*
 * Passes a click to forbidMoreClick only when more than 1000 ms have passed since the last click
 * it passed.
 */
package com.cyrovel.kuaifan.gl.impl;

import android.view.View;

public abstract class ForbidMoreClickListener implements View.OnClickListener {

    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // A click exactly 1000 ms later is dropped, and dropped clicks don't move lastClickTime.
        if ((currentTime - lastClickTime) > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            forbidMoreClick(v);
        }
    }

    protected abstract void forbidMoreClick(View v);

}
