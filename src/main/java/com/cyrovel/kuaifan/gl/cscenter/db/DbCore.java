package com.cyrovel.kuaifan.gl.cscenter.db;

import android.content.Context;

import com.cyrovel.kuaifan.gl.cscenter.dao.DaoMaster;
import com.cyrovel.kuaifan.gl.cscenter.dao.DaoSession;

/**
 * Opens the chat database ("chat.db") on first use and keeps one session over it.
 */
public class DbCore {

    private static final String DB_NAME = "chat.db";

    private static Context mContext;
    private static DaoSession daoSession;

    /**
     * Remembers the application context; a session opened for an earlier context is dropped.
     */
    public static void init(Context context) {
        mContext = context.getApplicationContext();
        daoSession = null;
    }

    public static DaoSession getDaoSession() {
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(mContext, DB_NAME);
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }
}
