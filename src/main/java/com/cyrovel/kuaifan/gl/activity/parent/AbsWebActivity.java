/*
 * Base screen that shows one web page in a ProgressWebView with JavaScript enabled and swaps to an
 * error panel when loading fails. onCreate inflates the layout chosen through setLayoutId,
 * configures the WebView, lets the subclass run init, then loads weburl. The isError flag ties the
 * callbacks together: beginLoad clears it, onReceivedError sets it, and onPageFinished reads it to
 * show either the page or the error panel with its reload button.
 */
package com.cyrovel.kuaifan.gl.activity.parent;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.widget.ProgressWebView;

public abstract class AbsWebActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = "IWebActivity";
    protected ProgressWebView webView;
    protected TextView tv_errorload;
    private View ll_error;
    private int layoutId;
    protected String weburl;
    private boolean isError = false;

    protected abstract void init();

    /**
     * setLayoutId must be called before this runs, and the layout must contain the webview,
     * ll_error, tv_failed and tv_reload ids that initViews looks up.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        initViews();
    }

    private void initViews() {
        webView = (ProgressWebView) findViewById(R.id.webview);
        ll_error = findViewById(R.id.ll_error);
        tv_errorload = (TextView) findViewById(R.id.tv_failed);
        findViewById(R.id.tv_reload).setOnClickListener(this);
        tv_errorload.setText(GTCLang.getString("web_load_failed"));
        initWebSetting();
        // init runs after the WebView is configured and before the load below, so values the
        // subclass sets, such as weburl, apply to that load.
        init();
        beginLoad();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.tv_reload:
                beginLoad();
                break;
        }
    }

    private void initWebSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置为可调用js
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);//不显示缩放按钮

        // Page scripts reach JsInterface under the JavaScript name GTCInterface.
        webView.addJavascriptInterface(new JsInterface(this), "GTCInterface");
        // Returning true consumes every long press before the WebView itself handles it.
        webView.setOnLongClickListener(v -> true);
        webView.setWebViewClient(new WebViewClient() {
            //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null url is ignored but still reported as handled.
                if (url != null) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(TAG, "onPageStarted");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "onReceivedError:" + errorCode);
                isError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires after a failed load, so the flag set by
                // onReceivedError decides which view is visible.
                if (isError) {
                    Log.e(TAG, "onPageFinished but error");
                    webView.setVisibility(View.GONE);
                    ll_error.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "onPageFinished and success");
                    ll_error.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

        });
        beginLoad();
    }

    private class JsInterface {
        private Context mContext;

        public JsInterface(Context context) {
            this.mContext = context;
        }

        /**
         * Copies shareStr to the clipboard as plain text labelled "text" and passes the lan_w33
         * string to T.showShort; the annotation is what exposes this method to page scripts.
         */
        @JavascriptInterface
        public void shareDescription(String shareStr) {
            T.showShort(AbsWebActivity.this, GTCLang.getString("lan_w33"));
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("text", shareStr));
        }
    }

    /**
     * Clearing isError first lets a retry from the reload button show the page again if it now
     * loads.
     */
    protected void beginLoad() {
        isError = false;
        webView.loadUrl(weburl);
    }

    protected void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }
}
