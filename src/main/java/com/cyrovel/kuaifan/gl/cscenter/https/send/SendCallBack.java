/*
 * Gives ISend's outcome, passing the same IMessage, with its status already set, in both cases.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.send;

import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;

public interface SendCallBack {

    void sendSuccess(IMessage messageModel);

    void sendFailed(IMessage messageModel);

}
