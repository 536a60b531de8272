/*
 * Status codes that ILogin passes to LoginCallBack.loginResult.
 */
package com.cyrovel.kuaifan.gl.http.login;

public class LoginResult {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_TIMEOUT = 1;
    public static final int RESULT_FAILED  = 2;

}
