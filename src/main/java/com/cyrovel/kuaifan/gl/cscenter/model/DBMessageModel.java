/*
 * Plain entity for one chat message row, read and written through DBMessageModelDao, which maps
 * each field to one column. The twelve-argument constructor is what the DAO uses when loading
 * rows; the empty one lets callers build a message and fill it with setters before saving.
 */
package com.cyrovel.kuaifan.gl.cscenter.model;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A chat message as stored in the chat database. Type, status and direction hold the names of
 * the {@code IMessage} enums.
 */
@Entity
public class DBMessageModel {

    /**
     * Null until the DAO inserts the row and writes back the id SQLite assigned; a non-null id
     * makes the DAO bind it on insert.
     */
    @Id(autoincrement = true)
    private Long id;
    private String chartId;
    private String msgId;
    private String kfName;
    private String msgType;
    private String msgStatus;
    private String msgDirection;
    private String messageText;
    /**
     * Kept as text, so queries that sort by MSG_TIME order it as strings, not as times.
     */
    private String msgTime;
    /**
     * Primitive, so it defaults to false and never stores NULL; the column is NOT NULL.
     */
    private boolean showTime;
    private String bitmapBase64;
    private String imagePath;

    /**
     * Parameter order is the column order the DAO's readEntity passes, offsets 0 to 11; swapping
     * two String parameters such as msgId and kfName would still compile but load each value into
     * the other field.
     */
    public DBMessageModel(Long id, String chartId, String msgId, String kfName, String msgType,
            String msgStatus, String msgDirection, String messageText, String msgTime,
            boolean showTime, String bitmapBase64, String imagePath) {
        this.id = id;
        this.chartId = chartId;
        this.msgId = msgId;
        this.kfName = kfName;
        this.msgType = msgType;
        this.msgStatus = msgStatus;
        this.msgDirection = msgDirection;
        this.messageText = messageText;
        this.msgTime = msgTime;
        this.showTime = showTime;
        this.bitmapBase64 = bitmapBase64;
        this.imagePath = imagePath;
    }

    public DBMessageModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getKfName() {
        return kfName;
    }

    public void setKfName(String kfName) {
        this.kfName = kfName;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(String msgStatus) {
        this.msgStatus = msgStatus;
    }

    public String getMsgDirection() {
        return msgDirection;
    }

    public void setMsgDirection(String msgDirection) {
        this.msgDirection = msgDirection;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    /**
     * Named getShowTime rather than isShowTime; the DAO calls it by this name when binding.
     */
    public boolean getShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public String getBitmapBase64() {
        return bitmapBase64;
    }

    public void setBitmapBase64(String bitmapBase64) {
        this.bitmapBase64 = bitmapBase64;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
