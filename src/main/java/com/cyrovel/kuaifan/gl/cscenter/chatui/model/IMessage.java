package com.cyrovel.kuaifan.gl.cscenter.chatui.model;

/**
 * One chat message as the list shows it. The server's ids (chat, log, agent name) are set once
 * a send succeeds; messageText holds the text, or the image URL for image messages.
 */
public abstract class IMessage {

    public enum MessageType {
        SEND_TEXT, SEND_IMAGE, RECEIVE_TEXT, RECEIVE_IMAGE
    }

    public enum MessageStatus {
        SENDING, SENDSUCCEED, SENDFAILED
    }

    public enum MessageDirection {
        MSG_LEFT, MSG_RIGHT
    }

    private String msgId;
    private String chartId;
    private String kfName;
    private String msgTime;
    private boolean showTime;
    private String messageText;
    private String bitmapBase64;
    private MessageType msgType;
    private MessageStatus msgStatus;
    private MessageDirection msgDirection;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getChartId() {
        return chartId;
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }

    public String getKfName() {
        return kfName;
    }

    public void setKfName(String kfName) {
        this.kfName = kfName;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public void setShowTime(boolean showTime) {
        this.showTime = showTime;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    /**
     * Base64 copy of a sent image, drawn while the image has no URL yet.
     */
    public String getBitmapBase64() {
        return bitmapBase64;
    }

    public void setBitmapBase64(String bitmapBase64) {
        this.bitmapBase64 = bitmapBase64;
    }

    public MessageType getMsgType() {
        return msgType;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public MessageDirection getMsgDirection() {
        return msgDirection;
    }

    public void setMsgDirection(MessageDirection msgDirection) {
        this.msgDirection = msgDirection;
    }
}
