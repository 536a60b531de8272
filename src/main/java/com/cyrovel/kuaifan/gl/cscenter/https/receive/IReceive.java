/*
 * Posts a receive request for one log id and relays the outcome to a ReceiveCallBack: the raw JSON
 * reply on success, otherwise a failure message.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.receive;

import com.cyrovel.kuaifan.gl.cscenter.https.AbsHttps;
import com.cyrovel.kuaifan.gl.cscenter.https.model.ModelParams;

public class IReceive extends AbsHttps{

    private ReceiveCallBack callBack;

    public IReceive(ReceiveCallBack callBack) {
        this.callBack = callBack;
    }

    public void receive(String logId){
        ModelParams modelParams = new ModelParams();
        modelParams.setKey("logid");
        modelParams.setValue(logId);
        super.post("receive",modelParams);
    }

    @Override
    public void doneSuccess(String result) {
        callBack.receiveSuccess(result);
    }

    @Override
    public void doneFailed(String error) {
        callBack.receiveFailed(error);
    }

    @Override
    public void networkError() {
        // No network is reported as an ordinary failure with a fixed message, so receivers handle
        // it in receiveFailed.
        callBack.receiveFailed("网络错误");
    }
}
