/*
 * Shows a web page whose address and title arrive as intent extras written by loadUrl and read
 * back in init, which passes the address to the parent through weburl.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.AbsWebActivity;

public class WebActivity extends AbsWebActivity {

    private TextView tv_back;
    private TextView tv_title;

    /**
     * Opens a page in this screen.
     */
    public static void loadUrl(Context ctx, String url, String title) {
        // No new-task flag is added, so ctx is expected to be an Activity.
        Intent intent = new Intent(ctx, WebActivity.class);
        intent.putExtra("weburl", url);
        intent.putExtra("webtitle", title);
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setLayoutId(R.layout.activity_web);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void init() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setText(GTCLang.getString("lan_a3"));
        // The activity itself is the click listener, so the back tap is handled in this class or
        // its parent.
        tv_back.setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        String url = getIntent().getStringExtra("weburl");
        String title = getIntent().getStringExtra("webtitle");
        tv_title.setText(title);
        // weburl is the parent's field; a launch without the "weburl" extra leaves it null.
        weburl = url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends this screen's own process (see the manifest), not the app's.
        System.exit(0);
    }

    @Override
    protected void changeLanguageEvent() {
    }
}
