package com.cyrovel.kuaifan.gl.widget.statusbar;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class LightStatusBarCompat {

    /**
     * true: dark status bar icons, for a light status bar; false: light icons. Android 6.0 and
     * later only.
     */
    public static void setLightStatusBar(Window window, boolean lightStatusBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        View decorView = window.getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }
}
