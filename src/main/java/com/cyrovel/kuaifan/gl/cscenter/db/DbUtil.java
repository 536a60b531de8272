package com.cyrovel.kuaifan.gl.cscenter.db;

import com.cyrovel.kuaifan.gl.cscenter.dao.DBMessageModelDao;

public class DbUtil {


    private static DBMessageHelper sStudentHelper;

    private static DBMessageModelDao getDriverDao(){
        return DbCore.getDaoSession().getDBMessageModelDao();
    }

    /**
     * Creates the helper on the first call and returns that same instance afterwards.
     */
    public static DBMessageHelper getDriverHelper(){
        if (sStudentHelper == null){
            sStudentHelper = new DBMessageHelper(getDriverDao());
        }
        return sStudentHelper;
    }
}
