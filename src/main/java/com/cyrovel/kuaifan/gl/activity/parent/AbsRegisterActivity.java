/*
 * Base registration activity: reg validates the three fields, shows a loading view that cannot be
 * cancelled and sends IReg. A successful registration starts lineRequest(1) and a user-info fetch.
 * When that fetch succeeds it sets GTCApplication.IS_LOGIN and reports registerResult(true), and a
 * failure at either step closes the loading view and reports false. The class extends BaseActivity
 * directly, so it keeps its own copy of the line request and its retry. loginClick leaves for
 * QuitLoginActivity.
 */
package com.cyrovel.kuaifan.gl.activity.parent;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.cyrovel.kuaifan.gl.GTCApplication;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.QuitLoginActivity;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.register.IReg;
import com.cyrovel.kuaifan.gl.http.userinfo.IUser;
import com.cyrovel.kuaifan.gl.http.userinfo.UserCallBack;
import com.cyrovel.kuaifan.gl.http.userinfo.UserResult;
import com.cyrovel.kuaifan.gl.http.xianlu.ILine;
import com.cyrovel.kuaifan.gl.impl.ForbidMoreClickListener;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.utils.Util;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;
import com.cyrovel.kuaifan.gl.widget.statusbar.StatusBarCompat;

public abstract class AbsRegisterActivity extends BaseActivity {
    String TAG = "AbsRegisterActivity";
    private Loading mLoading;
    protected AlertView alertDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(
                this, getResources().getColor(R.color.txt_white), true);

        alertDialog = new AlertView(this);
        alertDialog.setCancelable(false);//不可以用“返回键”取消
        this.mLoading = new Loading(this);
        mLoading.setCancelable(false);//不可以用“返回键”取消

    }

    private IReg.RegisterCallBack registerCallBack = new IReg.RegisterCallBack() {
        @Override
        public void registerResult(boolean result, String msg) {
            AbsRegisterActivity.this.runOnUiThread(() -> {
                if (result) {
                    AbsRegisterActivity.this.lineRequest(1);
                    ScheduleFactory.createSchedule(new IUser(userCallBack));
                } else {
                    mLoading.dismiss();
                    AbsRegisterActivity.this.registerResult(false, msg);
                }
            });

        }
    };

    private UserCallBack userCallBack = new UserCallBack() {
        @Override
        public void fetchResult(int code) {
            // Codes other than these two are ignored, which leaves the loading view showing.
            switch (code) {
                case UserResult.RESULT_SUCCESS:
                    mLoading.dismiss();
                    // Set only when both registration and the user fetch have succeeded.
                    GTCApplication.IS_LOGIN = true;//已经登陆
                    AbsRegisterActivity.this.registerResult(true, "");
                    break;
                case UserResult.RESULT_FAILED:
                    mLoading.dismiss();

                    // Reports failure with an empty message even though the registration itself
                    // went through.
                    AbsRegisterActivity.this.registerResult(false, "");
                    break;
            }
        }

    };

    @Override
    protected void changeLanguageEvent() {

    }

    /**
     * Invalid input returns without a request, because checkInput has already shown the reason.
     */
    protected void reg(String name, String pwd, String confirm) {
        if (checkInput(name, pwd, confirm)) {
            // 在这里请求注册接口
            mLoading.setMessage(GTCLang.getString("reg"));
            mLoading.show();
            ScheduleFactory.createSchedule(new IReg(name, pwd, registerCallBack));
        }
    }

    /**
     * Checks run in order and stop at the first failure with a long toast. Example: a valid email
     * with pwd "abc" and confirm "abd" passes every emptiness check and fails only the final
     * match. confirm cannot be null at that check, because TextUtils.isEmpty treats null as empty.
     */
    private boolean checkInput(String name, String pwd, String confirm) {
        if (TextUtils.isEmpty(name)) {
            T.showLong(this, "请输入您的邮箱");
            return false;
        }
        if (!Util.checkEmail(name)) {
            T.showLong(this, "请输入正确格式的邮箱");
            return false;
        }
        if (TextUtils.isEmpty(pwd)) {
            T.showLong(this, GTCLang.getString("lan_b16"));
            return false;
        }
        if (TextUtils.isEmpty(confirm)) {
            T.showLong(this, GTCLang.getString("lan_a66"));
            return false;
        }
        if (!confirm.equals(pwd)) {
            T.showLong(this, GTCLang.getString("lan_a67"));
            return false;
        }
        return true;
    }


    protected abstract void registerResult(boolean result, String msg);

    /**
     * Behaves like the AbsConfigActivity version: nothing is sent without "key.userid", and a code
     * 1 error sends the request again with flag 3.
     */
    protected void lineRequest(int headFlag) {
        String userId = SPUtil.getString("key.userid");
        if (!TextUtils.isEmpty(userId))
            ScheduleFactory.createSchedule(new ILine(headFlag, lineCallBack));
    }

    private ILine.LineCallBack lineCallBack = new ILine.LineCallBack() {
        @Override
        public void pullResult(boolean success) {
        }

        @Override
        public void requestErr(int code) {
            if (code == 1)
                lineRequest(3);
        }
    };

    /**
     * 跳转至登录页面
     */
    protected ForbidMoreClickListener loginClick = new ForbidMoreClickListener() {
        @Override
        protected void forbidMoreClick(View view) {
            // finish closes the registration screen, so Back does not return to it.
            Intent intent = new Intent();
            intent.setClass(AbsRegisterActivity.this, QuitLoginActivity.class);
            AbsRegisterActivity.this.startActivity(intent);
            AbsRegisterActivity.this.finish();
        }
    };
}
