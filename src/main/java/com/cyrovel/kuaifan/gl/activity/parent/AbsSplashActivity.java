/*
 * Starts the app from a splash screen: it checks the runtime permissions, writes a per-install
 * UUID file to external storage, then either reports at once for a logged-in session or fetches
 * the URL list first. Every path that continues ends in requestResult(0), which subclasses
 * implement. URL fetching tries GetUrls, then GetUrlDefault. A second failure shows a dialog that
 * clears user data and ends the process. Losing the storage permission stops the flow with an
 * alert that finishes the activity.
 */
package com.cyrovel.kuaifan.gl.activity.parent;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Window;

import com.cyrovel.kuaifan.gl.GTCApplication;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.geturl.GetUrls;
import com.cyrovel.kuaifan.gl.http.geturlDefault.GetUrlDefault;
import com.cyrovel.kuaifan.gl.utils.CacheUtils;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.UUID;

public abstract class AbsSplashActivity extends BaseActivity {

    /**
     * All four are requested together, but only WRITE_EXTERNAL_STORAGE, the one checkInstallId
     * needs to write its file, is listed in MUST_PERMISSIONS as required to continue.
     */
    private final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final String[] MUST_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final int REQUEST_CODE_SETTING = 300;
    /**
     * Both listener callbacks compare against this code; a result with any other code only reaches
     * the settings check at the end of onFailed.
     */
    private final int REQUEST_CODE_PERMISSIONS = 100;
    private PermissionListener permissionListener;
    protected final String TAG = "ISplashActivity";
    protected Handler handler;
    protected AlertView alertView, errAlertView;

    /**
     * Success reports 0 whatever isSuccess is. Failure retries once through the GetUrlDefault
     * fallback.
     */
    private GetUrls.UrlsCallBack callBack = new GetUrls.UrlsCallBack() {
        @Override
        public void doneResult(boolean isSuccess) {
            requestResult(0);
        }

        @Override
        public void doneFailResult() {
            ScheduleFactory.createSchedule(new GetUrlDefault(getUrlDefaultCallBack));
        }
    };

    /**
     * This is the second and final attempt: success again reports 0, while failure builds and
     * shows the exit dialog, posted to the UI thread with runOnUiThread.
     */
    private GetUrlDefault.UrlsCallBack getUrlDefaultCallBack = new GetUrlDefault.UrlsCallBack() {
        @Override
        public void doneResult(boolean isSuccess) {
            requestResult(0);
        }

        @Override
        public void doneFailResult() {
            runOnUiThread(() -> exitApp());
        }
    };
    
    protected abstract void requestResult(int status);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features have to be requested before content is added, so this call comes before
        // super.onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // When other activities already sit below this one in its task, this instance closes
        // without repeating the startup flow.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        errAlertView = new AlertView(this);
        errAlertView.setCancelable(false);

        alertView = new AlertView(this);
        alertView.setCancelable(false);
        alertView.setTitle(GTCLang.getString("lan_b2"));
        alertView.setMessage(GTCLang.getString("lan_b1"));
        handler = new Handler();

        //已有权限则直接继续，否则请求权限Permission
        if (AndPermission.hasPermission(this, PERMISSIONS)) {
            checkInstallId();
            if (GTCApplication.IS_LOGIN){
                checkResult(0);
            }else {
                getAllUrls();
            }
        } else {
            checkPermission();
        }
    }

    /**
     * Shows a single-button dialog whose cancel button is blanked; confirming clears the stored
     * user data, stores key.logout as true and ends the process with System.exit(0).
     */
    private void exitApp() {
        AlertView dialog = new AlertView(this);
        dialog.setTitle(GTCLang.getString("lan_b2"));
        dialog.setMessage(GTCLang.getString("lan_b7"));
        dialog.setBtn_cancel(null,"");
        dialog.setBtn_ok( v -> {
            dialog.dismiss();
            CacheUtils.clearAppUserData();
            SPUtil.putBoolean("key.logout",true);
            System.exit(0);
            finish();
        },GTCLang.getString("lan_b6"));
        dialog.show();
    }

    /**
     * The outcome arrives asynchronously in callBack, which falls back to GetUrlDefault on
     * failure.
     */
    protected void getAllUrls() {
        ScheduleFactory.createSchedule(new GetUrls(callBack));
    }

    //请求权限Permission
    private void checkPermission() {
        permissionListener = new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                if (requestCode == REQUEST_CODE_PERMISSIONS) {
                    checkInstallId();
                    if (GTCApplication.IS_LOGIN){
                        checkResult(0);
                    }else {
                        getAllUrls();
                    }
                }
            }

            @Override
            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                if (requestCode == REQUEST_CODE_PERMISSIONS) {
                    //如果必须权限有一个没有通过，退出程序并提示
                    if (AndPermission.hasPermission(AbsSplashActivity.this, MUST_PERMISSIONS)) {
                        checkInstallId();
                        if (GTCApplication.IS_LOGIN){
                            checkResult(0);
                        }else {
                            getAllUrls();
                        }
                    } else {
                        alertView.setBtn_cancel(null,"");
                        alertView.setBtn_ok( v -> {
                                    alertView.dismiss();
                                    finish();
                                }, GTCLang.getString("lan_a34"));
                        alertView.show();
                    }
                }
                // This check runs for any request code: when a denied permission is marked
                // never-ask-again, the library's settings dialog is opened with
                // REQUEST_CODE_SETTING.
                if (AndPermission.hasAlwaysDeniedPermission(AbsSplashActivity.this, deniedPermissions))
                    AndPermission.defaultSettingDialog(AbsSplashActivity.this, REQUEST_CODE_SETTING).show();
            }
        };

        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSIONS)
                .permission(PERMISSIONS)
                .callback(permissionListener)
                .rationale((requestCode, rationale) -> rationale.resume())
                .start();
    }

    /**
     * Creates .gtc/c.txt under external storage holding a random UUID, only when the file is
     * missing, so an existing id is kept across launches. Only one directory level is created. Any
     * I/O failure is printed and swallowed, and startup continues without the file.
     */
    private void checkInstallId() {
        File dir = new File(Environment.getExternalStorageDirectory()+"/.gtc");
        File file = new File(dir,"c.txt");
        if (!file.exists()) {
            //目录不存在则新建
            if (!dir.exists()){
                dir.mkdir();
            }
            try {
                file.createNewFile();
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    String s = UUID.randomUUID().toString();
                    fos.write(s.getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With num 0, as every caller here passes, both branches report 0; a nonzero num would be
     * reported only when no URL list is stored under key.allurl.
     */
    private void checkResult(int num) {
        String allUrl = SPUtil.getString("key.allurl");
        if (!TextUtils.isEmpty(allUrl)) {
            requestResult(0);
        }else {
            requestResult(num);
        }
    }

    @Override
    protected void changeLanguageEvent() {

    }
}
