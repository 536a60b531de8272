/*
 * Lists the three outcomes AbsHttps reports to its subclasses: a success reply, a failure message,
 * or no network.
 */
package com.cyrovel.kuaifan.gl.cscenter.https;

public interface CallBackInterface {

    void doneSuccess(String result);

    void doneFailed(String error);

    void networkError();

}
