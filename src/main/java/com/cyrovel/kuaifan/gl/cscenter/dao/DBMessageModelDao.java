/*
 * Maps DBMessageModel objects to rows of one SQLite table and back, for greenDAO's AbstractDao to
 * use in its insert, update, load and query methods. The Properties ordinals, the column order in
 * createTable, the 1-based bind indexes in bindValues and the cursor offsets in readEntity all
 * follow one twelve-column order, so a column added or moved must change all four together. On
 * insert a null id is left unbound so SQLite picks the row id, and updateKeyAfterInsert copies it
 * back into the entity.
 */
package com.cyrovel.kuaifan.gl.cscenter.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.cyrovel.kuaifan.gl.cscenter.model.DBMessageModel;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DBMESSAGE_MODEL" (greenDAO's generated form, written by hand).
 */
public class DBMessageModelDao extends AbstractDao<DBMessageModel, Long> {

    /**
     * Must equal the table name quoted in the createTable and dropTable statements.
     */
    public static final String TABLENAME = "DBMESSAGE_MODEL";

    /**
     * Properties of entity DBMessageModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Column "_id" is the primary key (the true flag) and maps to a Long, so it can be null
         * before the row is inserted.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChartId = new Property(1, String.class, "chartId", false, "CHART_ID");
        /**
         * Ordinal, cursor offset and bind index line up: MsgId is ordinal 2, read at offset + 2
         * and bound at index 3, since statement parameters count from 1.
         */
        public final static Property MsgId = new Property(2, String.class, "msgId", false, "MSG_ID");
        public final static Property KfName = new Property(3, String.class, "kfName", false, "KF_NAME");
        public final static Property MsgType = new Property(4, String.class, "msgType", false, "MSG_TYPE");
        public final static Property MsgStatus = new Property(5, String.class, "msgStatus", false, "MSG_STATUS");
        public final static Property MsgDirection = new Property(6, String.class, "msgDirection", false, "MSG_DIRECTION");
        public final static Property MessageText = new Property(7, String.class, "messageText", false, "MESSAGE_TEXT");
        public final static Property MsgTime = new Property(8, String.class, "msgTime", false, "MSG_TIME");
        /**
         * The only primitive property: a boolean stored as INTEGER 0 or 1, never NULL.
         */
        public final static Property ShowTime = new Property(9, boolean.class, "showTime", false, "SHOW_TIME");
        public final static Property BitmapBase64 = new Property(10, String.class, "bitmapBase64", false, "BITMAP_BASE64");
        public final static Property ImagePath = new Property(11, String.class, "imagePath", false, "IMAGE_PATH");
    }


    /**
     * Builds the DAO without a session; DaoSession uses the two-argument form.
     */
    public DBMessageModelDao(DaoConfig config) {
        super(config);
    }

    /**
     * The form DaoSession calls, passing its own cloned config so the identity scope belongs to
     * that session.
     */
    public DBMessageModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the CREATE fails if the table already exists; DaoMaster's
        // OpenHelper passes false when it first creates the database.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows; SHOW_TIME is the only NOT
        // NULL column, matching the primitive boolean.
        db.execSQL("CREATE TABLE " + constraint + "\"DBMESSAGE_MODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CHART_ID\" TEXT," + // 1: chartId
                "\"MSG_ID\" TEXT," + // 2: msgId
                "\"KF_NAME\" TEXT," + // 3: kfName
                "\"MSG_TYPE\" TEXT," + // 4: msgType
                "\"MSG_STATUS\" TEXT," + // 5: msgStatus
                "\"MSG_DIRECTION\" TEXT," + // 6: msgDirection
                "\"MESSAGE_TEXT\" TEXT," + // 7: messageText
                "\"MSG_TIME\" TEXT," + // 8: msgTime
                "\"SHOW_TIME\" INTEGER NOT NULL ," + // 9: showTime
                "\"BITMAP_BASE64\" TEXT," + // 10: bitmapBase64
                "\"IMAGE_PATH\" TEXT);"); // 11: imagePath
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false the DROP fails when the table is missing; DevOpenHelper passes true
        // before recreating the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DBMESSAGE_MODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBMessageModel entity) {
        // Clearing first matters because the statement is reused across entities: a field left
        // null below stays unbound, which SQLite reads as NULL, instead of keeping the previous
        // entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id is not bound, so on insert the AUTOINCREMENT key assigns the row id.
            stmt.bindLong(1, id);
        }

        String chartId = entity.getChartId();
        if (chartId != null) {
            stmt.bindString(2, chartId);
        }

        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(3, msgId);
        }

        String kfName = entity.getKfName();
        if (kfName != null) {
            stmt.bindString(4, kfName);
        }

        String msgType = entity.getMsgType();
        if (msgType != null) {
            stmt.bindString(5, msgType);
        }

        String msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindString(6, msgStatus);
        }

        String msgDirection = entity.getMsgDirection();
        if (msgDirection != null) {
            stmt.bindString(7, msgDirection);
        }

        String messageText = entity.getMessageText();
        if (messageText != null) {
            stmt.bindString(8, messageText);
        }

        String msgTime = entity.getMsgTime();
        if (msgTime != null) {
            stmt.bindString(9, msgTime);
        }
        // Always bound, as 1 for true and 0 for false, because the column is NOT NULL.
        stmt.bindLong(10, entity.getShowTime() ? 1L: 0L);

        String bitmapBase64 = entity.getBitmapBase64();
        if (bitmapBase64 != null) {
            stmt.bindString(11, bitmapBase64);
        }

        String imagePath = entity.getImagePath();
        if (imagePath != null) {
            stmt.bindString(12, imagePath);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBMessageModel entity) {
        // Wraps the platform statement so both overloads share the binding code above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DBMessageModel readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which is the column order; offset
        // lets the entity's columns start partway through a wider cursor row, e.g. offset 3 reads
        // id from column 3 and imagePath from column 14.
        DBMessageModel entity = new DBMessageModel( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // chartId
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // msgId
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // kfName
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // msgType
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // msgStatus
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // msgDirection
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // messageText
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // msgTime
                cursor.getShort(offset + 9) != 0, // showTime
                cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // bitmapBase64
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // imagePath
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBMessageModel entity, int offset) {
        // Refills an existing entity in place, column for column as the constructor-based
        // readEntity does, so both must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChartId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMsgId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setKfName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMsgType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setMsgStatus(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMsgDirection(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setMessageText(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsgTime(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // Read without an isNull check since the column is NOT NULL; any nonzero value gives true.
        entity.setShowTime(cursor.getShort(offset + 9) != 0);
        entity.setBitmapBase64(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setImagePath(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
    }

    @Override
    protected final Long updateKeyAfterInsert(DBMessageModel entity, long rowId) {
        // Called after insert with the row id SQLite assigned; the entity now carries its key, so
        // a later update or delete finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBMessageModel entity) {
        // A null entity gives a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DBMessageModel entity) {
        // Unlike getKey, this expects a non-null entity; a null id marks an entity with no row key
        // yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
