/*
 * ORMLite SQLite helper for the local database that holds the Profile and Order tables. It creates
 * both tables on first open and hands out DAOs for them. ProfileManager and OrderManager take a
 * DBHelper and fetch a DAO through it on each call. SQL errors are printed and swallowed, so the
 * DAO getters return null on failure.
 */
package com.cyrovel.kuaifan.gl.vpn.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "accel.db";
    /**
     * onUpgrade is empty, so raising this number runs no migration.
     */
    private static final int DATABASE_VERSION = 1;

    private Dao<Profile, Integer> profileDao;
    private Dao<Order, Integer> orderDao;
    private Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // If creating Profile fails, Order is never attempted. The exception is only printed, and
        // the database opens without those tables.
        try {
            TableUtils.createTable(connectionSource, Profile.class);
            TableUtils.createTable(connectionSource, Order.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when ORMLite cannot build the DAO, so callers must handle null.
     */
    public Dao<Profile, Integer> getProfileDao() {
        try {
            return getDao(Profile.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public Dao<Order, Integer> getOrderDao() {
        try {
            return getDao(Order.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
