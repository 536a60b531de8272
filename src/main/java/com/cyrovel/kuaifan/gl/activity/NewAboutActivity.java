/*
 * Shows the installed version name and lets the user check for an app update. The check button
 * shows the loading dialog and hands an IUpdate carrying updateCallBack to ScheduleFactory. The
 * callback switches to the UI thread and dismisses loading. It then either toasts that the app is
 * current or fills the dialog with the localized tips from SPUtil. Accepting sets
 * GTCApplication.IS_DOWNLOADA, starts UpdateService with the stored key.updateurl, and shows the
 * non-cancelable loading dialog again with a new message.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCApplication;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.update.IUpdate;
import com.cyrovel.kuaifan.gl.http.update.UpdateCallBack;
import com.cyrovel.kuaifan.gl.http.update.UpdateService;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;

/**
 * 类说明 关于页
 */

public class NewAboutActivity extends BaseActivity implements View.OnClickListener {

    private AlertView dialog;
    private Loading loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_about);
        initView();
    }

    private void initView() {
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        loading = new Loading(this);
        loading.setCancelable(false);
        loading.setMessage("正在加载");
        dialog = new AlertView(this);
        dialog.setCancelable(false);
        dialog.setTitle(GTCLang.getString("lan_b2"));

        TextView tv_code = (TextView) findViewById(R.id.tv_code);
        PackageManager manager = getPackageManager();
        try {
            // Flags 0 requests basic package info. If the lookup fails, the version text keeps its
            // layout value.
            PackageInfo info = manager.getPackageInfo(
                    getPackageName(), 0);
            tv_code.setText("当前版本 " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.bt_check).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_check:
                checkPackCode();
                break;
        }
    }

    private void checkPackCode() {
        loading.show();
        IUpdate iUpdate = new IUpdate();
        iUpdate.setCallBack(updateCallBack);
        ScheduleFactory.createSchedule(iUpdate);
    }

    private UpdateCallBack updateCallBack = new UpdateCallBack() {
        @Override
        public void update(final boolean hasUpdate, final int forcedUpdate) {
            // Dialog and toast work is posted to the UI thread, so it runs there whichever thread
            // ScheduleFactory calls back on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.dismiss();
                    if (hasUpdate) {
                        dialog.setTitle(GTCLang.getString("lan_a48"));
                        String tips = SPUtil.getString("key.updatetips");
                        dialog.setMessage(GTCLang.getValWithLanguage(tips));
                        // When forcedUpdate is 1, the cancel button gets a null listener and empty
                        // text, leaving only the OK action in a non-cancelable dialog. Any other
                        // value gives a cancel button that just dismisses the dialog.
                        if (forcedUpdate == 1) {
                            dialog.setBtn_cancel(null, "");
                        } else {
                            dialog.setBtn_cancel(v -> dialog.dismiss(),
                                    GTCLang.getString("lan_b21"));
                        }
                        dialog.setBtn_ok(v -> {
                            dialog.dismiss();
                            // The flag is set before the service starts.
                            GTCApplication.IS_DOWNLOADA = true;
                            Intent intent = new Intent(NewAboutActivity.this, UpdateService.class);
                            intent.putExtra("url", SPUtil.getString("key.updateurl"));
                            startService(intent);
                            loading.setMessage(GTCLang.getString("lan_b13"));
                            loading.show();
                        }, GTCLang.getString("lan_b20"));
                        dialog.show();
                    }else {
                        T.showShort(NewAboutActivity.this, "已经是最新版本了");
                    }
                }
            });
        }
    };

    @Override
    protected void changeLanguageEvent() {

    }
}
