/*
 * Builds a PopupWindow from a layout resource and dims the hosting activity while it shows.
 * Builder collects the layout, size, outside touch, dim level, animation and a view-binding
 * callback. create() inflates the layout, applies the settings and hands the inflated root to the
 * callback before returning the window. showAtLocation sets the activity window's alpha to the dim
 * level, and dismiss sets it back to 1.
 */
package com.cyrovel.kuaifan.gl.widget.popupWindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * PopupWindow built from a layout through {@link Builder}. While it shows, the activity behind
 * it is dimmed to the builder's background level; dismissing restores it.
 */
public class CommonPopupWindow extends PopupWindow {

    private final Context context;
    /**
     * 1 leaves the window alpha unchanged; create() overwrites it with the builder's value.
     */
    private float backGroundLevel = 1f;

    private CommonPopupWindow(Context context, View contentView, int width, int height) {
        super(contentView, width, height);
        this.context = context;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setWindowAlpha(backGroundLevel);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Resets to 1, not to whatever alpha the window had before showing.
        setWindowAlpha(1f);
    }

    private void setWindowAlpha(float alpha) {
        // Only an Activity has a window to dim; with any other context, show and dismiss leave
        // alpha alone.
        if (!(context instanceof Activity)) return;
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Written back through setAttributes so the window applies the new alpha.
        params.alpha = alpha;
        window.setAttributes(params);
    }

    /**
     * Lets the creator bind the views of the inflated layout.
     */
    public interface ViewInterface {
        /**
         * Gets the inflated root and the layout id, so one callback can bind several layouts.
         */
        void getChildView(View view, int layoutResId);
    }

    public static class Builder {
        private final Context context;
        private int layoutResId;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private boolean outsideTouchable = true;
        private float backGroundLevel = 1f;
        /**
         * -1 means setAnimationStyle is never called, so PopupWindow keeps its default animation.
         */
        private int animationStyle = -1;
        private ViewInterface viewInterface;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(int layoutResId) {
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            this.outsideTouchable = touchable;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Alpha of the activity window while the popup shows: 1 leaves it as it is.
         */
        public Builder setBackGroundLevel(float level) {
            this.backGroundLevel = level;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        public Builder setViewOnclickListener(ViewInterface listener) {
            this.viewInterface = listener;
            return this;
        }

        public CommonPopupWindow create() {
            // Inflated without a parent, so the popup's size comes from width and height,
            // WRAP_CONTENT unless set.
            View view = LayoutInflater.from(context).inflate(layoutResId, null);
            CommonPopupWindow window = new CommonPopupWindow(context, view, width, height);
            window.backGroundLevel = backGroundLevel;
            // A background is needed for touches outside the popup to reach it.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setOutsideTouchable(outsideTouchable);
            if (animationStyle != -1) window.setAnimationStyle(animationStyle);
            // Runs after all window settings and before return, so the views are bound before the
            // caller shows the popup.
            if (viewInterface != null) viewInterface.getChildView(view, layoutResId);
            return window;
        }
    }
}
