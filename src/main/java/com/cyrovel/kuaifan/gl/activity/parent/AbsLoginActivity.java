/*
 * Base login activity with two entry points, ulogin for account and password and login by device,
 * and both first make sure "key.allurl" is stored. When the list is missing, clickType remembers
 * which method was called, GetUrls fetches the list, and a successful answer calls the same method
 * again. If GetUrls fails, GetUrlDefault is tried, and if that also fails an exit dialog is shown.
 * A successful login starts lineRequest(1) and a user-info fetch, and only that fetch's success
 * reports loginResult(true). Subclasses supply checkInput and loginResult.
 */
package com.cyrovel.kuaifan.gl.activity.parent;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.geturl.GetUrls;
import com.cyrovel.kuaifan.gl.http.geturlDefault.GetUrlDefault;
import com.cyrovel.kuaifan.gl.http.login.ILogin;
import com.cyrovel.kuaifan.gl.http.login.LoginCallBack;
import com.cyrovel.kuaifan.gl.http.login.LoginResult;
import com.cyrovel.kuaifan.gl.http.userinfo.IUser;
import com.cyrovel.kuaifan.gl.http.userinfo.UserCallBack;
import com.cyrovel.kuaifan.gl.http.userinfo.UserResult;
import com.cyrovel.kuaifan.gl.impl.ForbidMoreClickListener;
import com.cyrovel.kuaifan.gl.utils.CacheUtils;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;
import com.cyrovel.kuaifan.gl.widget.statusbar.StatusBarCompat;
import com.yanzhenjie.permission.AndPermission;

public abstract class AbsLoginActivity extends AbsConfigActivity {
    protected final String TAG = "AbsLoginActivity";
    /**
     * Hides AbsConfigActivity's mLoading. The download receiver there closes the parent's
     * instance, while every call in this class uses this one.
     */
    protected Loading mLoading;
    /**
     * Device login does not proceed until every permission listed here is granted.
     */
    private final String[] MUST_PERMISSIONS = {"android.permission.READ_PHONE_STATE"};
    protected AlertView alertDialog;
    /**
     * ulogin sends account and password, but nothing in this class assigns them, so they must hold
     * the entered values before ulogin runs.
     */
    protected String account;
    protected String password;
    /**
     * Read only by the two URL callbacks, to choose which login method to call again.
     */
    protected int clickType = 0;//0，点击的是乌龙账号登陆；1，点击的是设备码登陆

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.txt_white), true);

        this.mLoading = new Loading(this);
        alertDialog = new AlertView(this);
        alertDialog.setTitle(GTCLang.getString("lan_b2"));
    }

    private LoginCallBack loginCallBack = new LoginCallBack() {
        @Override
        public void loginResult(int code, String... msgs) {
            AbsLoginActivity.this.runOnUiThread(() -> {
                switch (code) {
                    case LoginResult.RESULT_TIMEOUT:
                        AbsLoginActivity.this.runOnUiThread(() -> {
                            AbsLoginActivity.this.loginResult(false, GTCLang.getString("request_timeout"));
                        });
                        break;
                    case LoginResult.RESULT_FAILED:
                        AbsLoginActivity.this.runOnUiThread(() -> {
                            AbsLoginActivity.this.loginResult(false, msgs[0]);
                        });
                        break;
                    // The loading view stays up on this path; userCallBack decides the outcome.
                    case LoginResult.RESULT_SUCCESS:
                        AbsLoginActivity.this.lineRequest(1);
                        ScheduleFactory.createSchedule(new IUser(userCallBack));
                        break;
                }
            });
        }
    };

    private UserCallBack userCallBack = new UserCallBack() {
        @Override
        public void fetchResult(int code) {
            // Only success reports the login. Failure closes the loading view and shows an alert
            // whose OK button then reports loginResult(false). Other codes are ignored.
            switch (code) {
                case UserResult.RESULT_SUCCESS:
                    AbsLoginActivity.this.runOnUiThread(() -> {
                        AbsLoginActivity.this.loginResult(true, "");
                    });
                    break;
                case UserResult.RESULT_FAILED:
                    AbsLoginActivity.this.runOnUiThread(() -> {
                        mLoading.dismiss();
                        showAlert(GTCLang.getString("lan_b5"));
                    });
                    break;
            }
        }
    };

    /**
     * Only an OK button is shown; a null listener with an empty label drops the cancel button.
     */
    private void showAlert(String msg) {
        alertDialog.setTitle(GTCLang.getString("lan_b2"));
        alertDialog.setMessage(msg);
        alertDialog.setBtn_cancel(null, "");
        alertDialog.setBtn_ok(v -> {
            alertDialog.dismiss();
            AbsLoginActivity.this.loginResult(false, msg);
        }, GTCLang.getString("lan_b6"));
        alertDialog.show();
    }

    protected abstract boolean checkInput();

    /**
     * 登陆结果的回调
     */
    protected abstract void loginResult(boolean success, String msg);

    /**
     * 乌龙账号登陆
     */
    protected void ulogin() {
        // Returns with no loading view when checkInput rejects the input; any message to the user
        // is left to the subclass.
        if (!checkInput())
            return;
        String allUrl = SPUtil.getString("key.allurl");
        // Example: a first tap with no URL list sets clickType 0 and fetches the list. On success
        // the callback calls ulogin again, which reads "key.allurl" once more.
        if (TextUtils.isEmpty(allUrl)) {
            clickType = 0;
            getAllUrls();
            return;
        }

        mLoading.setMessage(GTCLang.getString("lan_a103"));
        mLoading.show();
        ScheduleFactory.createSchedule(new ILogin(account, password, loginCallBack));
    }

    /**
     * Uses request code 100. Because the callback is null, granting the permission does not resume
     * the login, so the user has to tap again.
     */
    private void checkPermission() {
        AndPermission.with(this)
                .requestCode(100)
                .permission(MUST_PERMISSIONS)
                .callback(null)

                // rationale作用是：用户拒绝一次权限，再次申请时先征求用户同意，再打开授权对话框；
                // 这样避免用户勾选不再提示，导致以后无法申请权限。
                .rationale((requestCode, rationale) -> {
                    rationale.resume(); // 立即开始申请。
                })
                .start();
    }

    /**
     * 普通账号登陆(设备登陆)
     */
    protected void login() {
        // There is no checkInput step here: device login sends no entered credentials.
        String allUrl = SPUtil.getString("key.allurl");

        if (TextUtils.isEmpty(allUrl)) {
            clickType = 1;
            getAllUrls();
            return;
        }

        //检测手机权限
        if (!AndPermission.hasPermission(this, MUST_PERMISSIONS)) {
            mLoading.dismiss();
            alertDialog.setTitle(GTCLang.getString("lan_b2"));
            alertDialog.setMessage(GTCLang.getString("lan_login_auth"));
            alertDialog.setBtn_cancel(v -> {
                AbsLoginActivity.this.alertDialog.dismiss();
            }, GTCLang.getString("lan_b3"));
            alertDialog.setBtn_ok(v -> {
                AbsLoginActivity.this.alertDialog.dismiss();
                checkPermission();
            }, GTCLang.getString("lan_open_auth"));
            alertDialog.show();
            return;
        }

        mLoading.setMessage(GTCLang.getString("lan_a103"));
        mLoading.show();
        ScheduleFactory.createSchedule(new ILogin(loginCallBack));
    }

    /**
     * The loading view shown here stays up through the URL fetch and the login that follows it.
     */
    protected void getAllUrls() {
        mLoading.setMessage(GTCLang.getString("lan_a103"));
        mLoading.show();
        ScheduleFactory.createSchedule(new GetUrls(callBack));
    }

    /**
     * Both URL callbacks share the same doneResult logic. doneResult(false) ends with a toast,
     * while doneFailResult tries the default source.
     */
    private GetUrls.UrlsCallBack callBack = new GetUrls.UrlsCallBack() {

        @Override
        public void doneResult(boolean result) {
            AbsLoginActivity.this.runOnUiThread(() -> {
                if (result) {
                    if (clickType == 0) {
                        AbsLoginActivity.this.ulogin();
                    } else {
                        AbsLoginActivity.this.login();
                    }
                } else {
                    mLoading.dismiss();
                    T.showShort(AbsLoginActivity.this, GTCLang.getString("lan_a27"));
                }
            });
        }

        @Override
        public void doneFailResult() {
            //再走一次默认的拉取
            ScheduleFactory.createSchedule(new GetUrlDefault(getUrlDefaultCallBack));
        }
    };

    private GetUrlDefault.UrlsCallBack getUrlDefaultCallBack = new GetUrlDefault.UrlsCallBack() {
        @Override
        public void doneResult(boolean result) {
            AbsLoginActivity.this.runOnUiThread(() -> {
                if (result) {
                    if (clickType == 0) {
                        AbsLoginActivity.this.ulogin();
                    } else {
                        AbsLoginActivity.this.login();
                    }
                } else {
                    mLoading.dismiss();
                    T.showShort(AbsLoginActivity.this, GTCLang.getString("lan_a27"));
                }
            });
        }

        @Override
        public void doneFailResult() {
            //退出
            runOnUiThread(() -> {
                exitApp();

            });
        }
    };

    /**
     * A one-button dialog. OK clears user data, stores true under "key.logout" and ends the
     * process with System.exit(0).
     */
    private void exitApp() {
        AlertView dialog = new AlertView(this);
        dialog.setTitle(GTCLang.getString("lan_b2"));
        dialog.setMessage(GTCLang.getString("lan_b7"));
        dialog.setBtn_cancel(null, "");
        dialog.setBtn_ok(v -> {
            dialog.dismiss();
            //清理数据
            CacheUtils.clearAppUserData();
            SPUtil.putBoolean("key.logout", true);
            System.exit(0);
            finish();
        }, GTCLang.getString("lan_b6"));
        dialog.show();
    }

    /**
     * Sends clicks to ulogin; deviceClick below does the same for login.
     */
    protected ForbidMoreClickListener uloginClick = new ForbidMoreClickListener() {
        @Override
        protected void forbidMoreClick(View view) {
            AbsLoginActivity.this.ulogin();
        }
    };


    protected ForbidMoreClickListener deviceClick = new ForbidMoreClickListener() {
        @Override
        protected void forbidMoreClick(View view) {
            AbsLoginActivity.this.login();
        }
    };
}
