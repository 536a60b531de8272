/*
 * Gives IReceive's outcome, either the raw server reply or an error text.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.receive;

public interface ReceiveCallBack {

    void receiveSuccess(String result);

    void receiveFailed(String error);

}
