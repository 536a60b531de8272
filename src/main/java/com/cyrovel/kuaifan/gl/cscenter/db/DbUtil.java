/*
 * Lazily creates and caches one static DBMessageHelper, built on first request over the message
 * DAO taken from the DbCore session.
 */
package com.cyrovel.kuaifan.gl.cscenter.db;

import com.cyrovel.kuaifan.gl.cscenter.dao.DBMessageModelDao;

public class DbUtil {


    private static DBMessageHelper sMessageHelper;

    private static DBMessageModelDao getMessageDao(){
        return DbCore.getDaoSession().getDBMessageModelDao();
    }

    public static DBMessageHelper getMessageHelper(){
        if (sMessageHelper == null){
            sMessageHelper = new DBMessageHelper(getMessageDao());
        }
        return sMessageHelper;
    }
}
