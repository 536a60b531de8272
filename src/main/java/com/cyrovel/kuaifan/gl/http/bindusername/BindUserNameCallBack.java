/*
 * Receives the bindusername result: a status with JSON, or error text.
 */
package com.cyrovel.kuaifan.gl.http.bindusername;

public interface BindUserNameCallBack {
    void requestSuccess(int status, String json);
    void requestFailed(String errorInfo);
}
