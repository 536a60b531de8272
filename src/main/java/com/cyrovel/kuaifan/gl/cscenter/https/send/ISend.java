/*
 * Sends chat messages and images, updating an IMessage the caller must set beforehand with
 * setMessageModel. Text goes out in one send request. An image first goes out as an empty type-2
 * send; once that succeeds, doneSuccess calls upload with the returned log id and the stored
 * base64 data. The fields sendMedia and mediaSendType record which stage a reply belongs to, so
 * one ISend should drive only one message at a time.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.send;

import android.util.Log;

import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.https.AbsHttps;
import com.cyrovel.kuaifan.gl.cscenter.https.model.ModelParams;

import org.json.JSONException;
import org.json.JSONObject;

public class ISend extends AbsHttps {

    private SendCallBack callBack;

    String TAG = "ISend";

    private IMessage messageModel;

    /**
     * Holds 0 while the first send is pending and 1 while the upload is pending; doneSuccess uses
     * it to tell the two replies apart.
     */
    private int mediaSendType = 0;

    private StringBuffer buffer;


    private boolean sendMedia;

    private String base64;

    public ISend(SendCallBack callBack) {
        super();
        this.callBack = callBack;
    }

    public void setMessageModel(IMessage messageModel) {
        this.messageModel = messageModel;
    }

    /**
     * Any msgType other than the exact string 2 is treated as non-media, and msgType must not be
     * null.
     */
    public void send(String msg, String chartId, String msgType) {

        mediaSendType = 0;
        if (msgType.equals("2")) {
            sendMedia = true;
        } else {
            sendMedia = false;
        }

        ModelParams chart = new ModelParams();
        chart.setKey("chartid");
        chart.setValue(chartId);

        ModelParams type = new ModelParams();
        type.setKey("msgtype");
        type.setValue(msgType);

        ModelParams content = new ModelParams();
        content.setKey("msg");
        content.setValue(msg);

        super.post("send", chart, type, content);

    }

    public void sendImage(String chartId,String base64){
        this.base64 = base64;
        // 先发送空的图片消息，成功后再上传图片数据
        send("", chartId, "2");
    }
    /**
     * Relies on doneSuccess having already stored the server's logid and chartid from the first
     * reply in messageModel.
     */
    private void upload() {
        mediaSendType = 1;
        ModelParams chart = new ModelParams();
        chart.setKey("chartid");
        chart.setValue(messageModel.getChartId());

        ModelParams logid = new ModelParams();
        logid.setKey("logid");
        logid.setValue(messageModel.getMsgId());

        ModelParams type = new ModelParams();
        type.setKey("msgtype");
        type.setValue("2");

        ModelParams content = new ModelParams();
        content.setKey("data");
        content.setValue(base64);


        super.post("upload", chart, logid, type, content);
    }

    @Override
    public void doneSuccess(String result) {
        try {
            JSONObject obj = new JSONObject(result);
            // Server identifiers are copied only when the reply has logid. When it does, chartid
            // and kfname must also be present, or the JSONException path marks the message failed.
            if(obj.has("logid")){

                messageModel.setMsgId(obj.getString("logid"));
                messageModel.setChartId(obj.getString("chartid"));
                messageModel.setKfName(obj.getString("kfname"));
                messageModel.setMsgStatus(IMessage.MessageStatus.SENDSUCCEED);
            }
            if(sendMedia){
                if(mediaSendType != 1){
                    Log.e("upload","上传图片");
                    upload();
                }
                else{
                    // Reset so the next image send starts again at the first stage. The reply's
                    // url then becomes the message text.
                    mediaSendType = 0;
                    messageModel.setMessageText(obj.getString("url"));
                    callBack.sendSuccess(messageModel);
                }
            }else{
                callBack.sendSuccess(messageModel);
            }
        } catch (JSONException e) {
            messageModel.setMsgStatus(IMessage.MessageStatus.SENDFAILED);
            callBack.sendFailed(messageModel);
        }
    }

    @Override
    public void doneFailed(String error) {
        messageModel.setMsgStatus(IMessage.MessageStatus.SENDFAILED);
        callBack.sendFailed(messageModel);
    }

    @Override
    public void networkError() {
        messageModel.setMsgStatus(IMessage.MessageStatus.SENDFAILED);
        callBack.sendFailed(messageModel);
    }
}
