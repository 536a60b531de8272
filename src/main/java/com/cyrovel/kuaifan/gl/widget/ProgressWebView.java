/*
 * Puts a horizontal progress bar at the WebView's top left as a child view and drives it from a
 * WebChromeClient that the constructor installs.
 */
package com.cyrovel.kuaifan.gl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * WebView with a thin progress bar along its top edge; the bar shows while a page loads and
 * hides when the page is complete.
 */
public class ProgressWebView extends WebView {

    private final ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // 3dp converted to pixels, e.g. 6px at density 2.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
        addView(progressBar, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height, 0, 0));
        // A later setWebChromeClient call replaces this client, and the bar then stops updating.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Progress 100 hides the bar; any lower value shows it again, so a new page load
                // brings it back.
                progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
