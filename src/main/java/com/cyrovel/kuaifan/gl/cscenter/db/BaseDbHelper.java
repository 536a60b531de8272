package com.cyrovel.kuaifan.gl.cscenter.db;

import org.greenrobot.greendao.AbstractDao;

import java.util.List;

/**
 * Save, update, query and delete of entities T with keys K through one greenDAO DAO.
 */
public class BaseDbHelper<T, K> {

    private final AbstractDao<T, K> mDao;

    public BaseDbHelper(AbstractDao<T, K> dao) {
        mDao = dao;
    }

    /**
     * Inserts the entity and sets its key; gives the new row id.
     */
    public long save(T item) {
        return mDao.insert(item);
    }

    public void update(T item) {
        mDao.update(item);
    }

    public void delete(T item) {
        mDao.delete(item);
    }

    /**
     * Entities selected by where (the SQL after "SELECT ... FROM table T": "WHERE ...",
     * "ORDER BY ..."), with params bound to its ? marks.
     */
    public List<T> query(String where, String... params) {
        return mDao.queryRaw(where, params);
    }
}
