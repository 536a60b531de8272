/*
 * Shows the app version on the splash screen and, once requestResult receives a status, decides
 * where the app goes next. Status 0 routes to the quit-login, register or home screen based on
 * saved preferences and the device IMEI. Status 2 and every other value show an error dialog whose
 * button closes the screen. intoHomeActivity only points the intent at HomeActivity and starts
 * ListenerService if it is not running; the caller then starts the intent.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.AbsSplashActivity;
import com.cyrovel.kuaifan.gl.service.ListenerService;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.Util;

public class SplashActivity extends AbsSplashActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView tv_code = findViewById(R.id.tv_code);
        // The text is "v" followed by the package versionName, for example "v1.2.0".
        tv_code.setText("v" + Util.getPackageInfo().versionName);
    }

    private void intoHomeActivity(Intent intent) {
        // The check is by class name, so this string must match ListenerService's fully qualified
        // name. On Android 8.0 (API 26) and later the service is started as a foreground service,
        // because a plain startService from the background is refused there.
        if (!Util.isServiceWorked("com.cyrovel.kuaifan.gl.service.ListenerService")) {
            Intent serviceIntent = new Intent();
            serviceIntent.setPackage(getPackageName());
            serviceIntent.setClass(this, ListenerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
        intent.setClass(this, HomeActivity.class);
    }

    @Override
    protected void requestResult(int status) {
        if (status == 0) {
            // The flag defaults to true, so when nothing has been stored the app goes to the
            // quit-login screen.
            boolean userLogOut = SPUtil.getBoolean("key.logout", true);
            if (userLogOut) {
                Intent intent = new Intent();
                intent.setClass(this, QuitLoginActivity.class);
                handler.postDelayed(() -> {
                    startActivity(intent);
                    finish();
                }, 10);
            } else {
                String imei = com.cyrovel.kuaifan.gl.utils.Util.getIMEI();
                Intent intent = new Intent();
                // Without an IMEI, a stored user type of 0 or more still leads home; the default
                // -1 means none is stored and leads to registration.
                if (TextUtils.isEmpty(imei)) {
                    int userType = SPUtil.getInt("key.usertype", -1);
                    if (userType > -1) {
                        intoHomeActivity(intent);
                    } else {
                        intent.setClass(this, RegisterActivity.class);
                    }
                } else {
                    intoHomeActivity(intent);
                }
                // Starting and finishing are posted with a 10 ms delay on the inherited handler
                // rather than run inside this callback.
                handler.postDelayed(() -> {
                    startActivity(intent);
                    finish();
                }, 10);
            }
        } else if (status == 2) {
            errAlertView.setTitle(GTCLang.getString("lan_b2"));
            errAlertView.setMessage(GTCLang.getString("lan_a7"));
            errAlertView.setBtn_cancel(null, "");
            errAlertView.setBtn_ok(v -> {
                errAlertView.dismiss();
                finish();
            }, GTCLang.getString("lan_b6"));
            errAlertView.show();
        } else {
            errAlertView.setTitle(GTCLang.getString("lan_b2"));
            errAlertView.setMessage(GTCLang.getString("geturl_error"));
            errAlertView.setBtn_cancel(null, "");
            errAlertView.setBtn_ok(v -> {
                errAlertView.dismiss();
                finish();
            }, GTCLang.getString("lan_b6"));
            errAlertView.show();
        }
    }
}
