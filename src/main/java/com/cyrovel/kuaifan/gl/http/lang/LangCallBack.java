/*
 * Receives the language pack result: whether one was installed, or a failure message.
 */
package com.cyrovel.kuaifan.gl.http.lang;

public interface LangCallBack {
    void langResult(boolean isUpgrade);
    void requestFailed(String msg);
}
