/*
 * Base activity that, once a URL list is stored under "key.allurl", starts update, route and line
 * requests on creation and turns the update answer into a dialog. The update callback records the
 * answer in shouldUpdate, clears isUpdateRequest and hands off to updateApk, which rebuilds the
 * shared dialog on the UI thread. onStart shows a forced update again whenever the stored update
 * type is 1 and no update request is pending. A broadcast receiver registered in onCreate and
 * removed in onDestroy closes the loading view when a download ends. Subclasses override intoHome
 * to continue after an optional update is skipped.
 */
package com.cyrovel.kuaifan.gl.activity.parent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.lang.ILang;
import com.cyrovel.kuaifan.gl.http.lang.LangCallBack;
import com.cyrovel.kuaifan.gl.http.route.IRoute;
import com.cyrovel.kuaifan.gl.http.update.IUpdate;
import com.cyrovel.kuaifan.gl.http.update.UpdateCallBack;
import com.cyrovel.kuaifan.gl.http.xianlu.ILine;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;

public abstract class AbsConfigActivity extends BaseActivity {

    private final String TAG = "AbsConfigActivity";
    protected Loading mLoading;
    protected AlertView dialog;
    /**
     * Read from the "needupdate" intent extra in onCreate; when the extra is absent the update
     * check runs.
     */
    protected boolean needUpdate = true;
    /**
     * Raised only by the update callback and lowered only by the skip button in updateApk.
     */
    protected boolean shouldUpdate = false;//标识是否需要更新
    private boolean isUpdateRequest = false;//标识更新请求是否进行中

    /**
     * Both actions close mLoading; only a failed download also shows a short toast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.cyrovel.kuaifan.gl.action.downcomplete")) {
                //下载完成
                mLoading.dismiss();
            } else if (action.equals("com.cyrovel.fastlink.gl.action.downfail")) {
                //下载失败
                mLoading.dismiss();
                T.showShort(AbsConfigActivity.this, "下载失败");
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mLoading = new Loading(this);
        mLoading.setCancelable(false);//不可以用“返回键”取消

        dialog = new AlertView(this);
        dialog.setCancelable(false);
        dialog.setTitle(GTCLang.getString("lan_b2"));

        needUpdate = getIntent().getBooleanExtra("needupdate", true);
        // With no stored "key.allurl", none of the three startup requests is sent.
        if (!SPUtil.getString("key.allurl").isEmpty()) {
            if (this.needUpdate) {
                // Set before the request starts so that onStart, which follows onCreate, does not
                // also open the forced-update dialog while the answer is still pending.
                this.isUpdateRequest = true;
                updateRequest();
            }
            routeRequest();
            // lineRequest itself does nothing when no user id is stored.
            lineRequest(1);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cyrovel.kuaifan.gl.action.downcomplete");
        intentFilter.addAction("com.cyrovel.fastlink.gl.action.downfail");
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Called with 1 from onCreate; lineCallBack sends it again with 3 after an error of code 1.
     * Nothing is sent while "key.userid" is empty.
     */
    protected void lineRequest(int headFlag) {
        String userId = SPUtil.getString("key.userid");
        if (!TextUtils.isEmpty(userId))
            ScheduleFactory.createSchedule(new ILine(headFlag, lineCallBack));
    }

    protected void updateRequest() {
        IUpdate iUpdateUrl = new IUpdate();
        iUpdateUrl.setCallBack(updateCallBack);
        ScheduleFactory.createSchedule(iUpdateUrl);
    }

    protected void routeRequest() {
        ScheduleFactory.createSchedule(new IRoute());
    }

    protected void languageRequest() {
        ScheduleFactory.createSchedule(new ILang(langCallBack));
    }

    /**
     * shouldUpdate is only ever raised here, never cleared. isUpdateRequest is released before
     * updateApk runs, so a later onStart can show a forced update again.
     */
    private UpdateCallBack updateCallBack = (shouldUpdate, updateType) -> {
        Log.e(TAG, "updateCallBack ");
        if (shouldUpdate) {
            AbsConfigActivity.this.shouldUpdate = true;
        }
        isUpdateRequest = false;
        updateApk(shouldUpdate, updateType);

    };

    private ILine.LineCallBack lineCallBack = new ILine.LineCallBack() {
        @Override
        public void pullResult(boolean success) {
        }

        @Override
        public void requestErr(int code) {
            // Other error codes are ignored. A code 1 error on the resent request goes through
            // this same callback and triggers another request with 3.
            if (code == 1) {
                lineRequest(3);
            }
        }
    };

    private LangCallBack langCallBack = new LangCallBack() {
        @Override
        public void langResult(boolean isUpgrade) {
            // Strings are reloaded whatever isUpgrade says; an exception from init is dropped so
            // the callback never throws.
            try {
                GTCLang.getInstance().init();
            } catch (Exception ex) {
            }
        }

        @Override
        public void requestFailed(String msg) {

        }
    };

    /**
     * Update type 1 is a forced update: the cancel button is removed and the dialog is not
     * cancelable, so the only way out is OK. OK opens "key.updateurl" and finishes the activity.
     * Other types allow skipping, which clears shouldUpdate and calls intoHome.
     */
    private void updateApk(boolean shouldUpdate, int updateType) {
        if (shouldUpdate) {
            // Posted to the UI thread because updateApk is reached both from the request callback
            // and from onStart.
            runOnUiThread(() -> {
                dialog.setTitle(GTCLang.getString("lan_a48"));
                // The stored tips text goes through getValWithLanguage before it is shown.
                String tips = SPUtil.getString("key.updatetips");
                dialog.setMessage(GTCLang.getValWithLanguage(tips));

                if (updateType == 1) {
                    dialog.setBtn_cancel(null, "");
                } else {
                    dialog.setBtn_cancel(v -> {
                        dialog.dismiss();
                        AbsConfigActivity.this.shouldUpdate = false;
                        intoHome();

                    }, GTCLang.getString("lan_b21"));
                }
                dialog.setBtn_ok(v -> {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    // Opens the stored "key.updateurl" with a generic VIEW intent, then finish
                    // removes this activity from the back stack.
                    intent.setAction("android.intent.action.VIEW");
                    String url = SPUtil.getString("key.updateurl");
                    Uri content_url = Uri.parse(url);
                    intent.setData(content_url);
                    startActivity(intent);
                    finish();
                }, GTCLang.getString("lan_b20"));
                dialog.show();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Defaults to 0 when nothing is stored, which never shows the dialog here. Example: stored
        // type 1 with no request pending means every return to the activity reopens the forced
        // dialog.
        int updateType = SPUtil.getInt("key.updatetype", 0);
        if (updateType == 1 && !isUpdateRequest) {
            updateApk(true, 1);
        }
    }

    /**
     * Empty by default; updateApk calls it after the user skips an optional update.
     */
    protected void intoHome() {

    }


}
