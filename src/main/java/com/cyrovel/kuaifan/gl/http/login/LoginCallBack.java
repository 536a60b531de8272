/*
 * Gets a LoginResult status; failures also pass a message in params.
 */
package com.cyrovel.kuaifan.gl.http.login;

public interface LoginCallBack {
    void loginResult(int status, String... params);
}
