/*
 * Binds the generic BaseDbHelper operations to DBMessageModel records keyed by Long, using
 * whatever greenDAO DAO the caller passes in.
 */
package com.cyrovel.kuaifan.gl.cscenter.db;

import com.cyrovel.kuaifan.gl.cscenter.model.DBMessageModel;

import org.greenrobot.greendao.AbstractDao;

public class DBMessageHelper extends BaseDbHelper<DBMessageModel,Long> {

    public DBMessageHelper(AbstractDao dao) {
        super(dao);
    }
}
