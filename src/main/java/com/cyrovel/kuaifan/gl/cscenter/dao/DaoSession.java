/*
 * Gives callers one DBMessageModelDao bound to this session, built from a copy of DaoMaster's
 * config with the requested identity scope and registered so the session's generic entity methods
 * reach it.
 */
package com.cyrovel.kuaifan.gl.cscenter.dao;

import com.cyrovel.kuaifan.gl.cscenter.model.DBMessageModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Session over the chat DAOs (greenDAO's generated form): one DBMessageModelDao with its own
 * identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dBMessageModelDaoConfig;

    private final DBMessageModelDao dBMessageModelDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope out of the shared config map, so separate
        // sessions hold separate cached entities.
        dBMessageModelDaoConfig = daoConfigMap.get(DBMessageModelDao.class).clone();
        dBMessageModelDaoConfig.initIdentityScope(type);

        dBMessageModelDao = new DBMessageModelDao(dBMessageModelDaoConfig, this);

        registerDao(DBMessageModel.class, dBMessageModelDao);
    }

    public DBMessageModelDao getDBMessageModelDao() {
        return dBMessageModelDao;
    }

}
