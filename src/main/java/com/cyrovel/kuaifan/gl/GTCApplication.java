package com.cyrovel.kuaifan.gl;

import android.app.Application;
import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.cscenter.ChatInit;
import com.cyrovel.kuaifan.gl.cscenter.db.DbCore;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

public class GTCApplication extends Application {

    /** True while a user is logged in; Home logs in again when it is false. */
    public static boolean IS_LOGIN = false;
    /** Set once the user has started downloading an app update. */
    public static boolean IS_DOWNLOADA = false;

    @Override
    public void onCreate() {
        super.onCreate();
        GTCInit.init(this);
        GTCLang.getInstance().init();
        ChatInit.init(this);
        DbCore.init(this);
        // A user who did not log out is still logged in from the last run.
        IS_LOGIN = !SPUtil.getBoolean("key.logout", true)
                && !TextUtils.isEmpty(SPUtil.getString("key.userid"));
    }
}
