/*
 * Sends a registration request or a username/password login, depending on which constructor is
 * used. A parsed success stores the user id, name, password, session id and user type through
 * SPUtil and reports RESULT_SUCCESS. A reply that cannot be parsed or a server failure reports
 * RESULT_FAILED with a message, and a network error reports RESULT_TIMEOUT. Every callback use
 * checks for null, so the callback may be cleared with setCallBack(null).
 */
package com.cyrovel.kuaifan.gl.http.login;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ILogin extends AbsModule {

    private LoginCallBack callBack;

    public void setCallBack(LoginCallBack callBack) {
        this.callBack = callBack;
    }

    public ILogin(LoginCallBack callBack) {
        this.callBack = callBack;
        // Registration sends no parameters; the reply is handled by the same doneSuccess as a
        // login.
        super.init("reg");
    }

    public ILogin(String username, String pwd, LoginCallBack callBack) {
        this.callBack = callBack;
        URLParams usernameParam = new URLParams();
        usernameParam.setKey("username");
        usernameParam.setValue(username);
        URLParams passwordParam = new URLParams();
        passwordParam.setKey("password");
        passwordParam.setValue(pwd);
        super.init("ulogin", new URLParams[]{
                usernameParam,
                passwordParam
        });
    }

    @Override
    public void doneSuccess(String body) {
        try {
            JSONObject data = new JSONObject(body);
            SPUtil.putString("key.userid", data.getString("userid"));
            SPUtil.putString("key.username", data.getString("username"));
            SPUtil.putString("key.password", data.getString("password"));
            SPUtil.putString("key.session", data.getString("sessionid"));
            // If usertype is not a number, getInt throws after the four strings are already
            // stored, and the result is RESULT_FAILED.
            SPUtil.putInt("key.usertype", data.getInt("usertype"));
            if (callBack != null) {
                callBack.loginResult(LoginResult.RESULT_SUCCESS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                callBack.loginResult(LoginResult.RESULT_FAILED, "ata is error");
            }
        }
    }

    @Override
    public void doneFailed(String msg) {
        if (callBack != null) {
            callBack.loginResult(LoginResult.RESULT_FAILED, msg);
        }
    }

    @Override
    public void networkError() {
        if (callBack != null) {
            // A network error carries no message, so params is empty for RESULT_TIMEOUT.
            callBack.loginResult(LoginResult.RESULT_TIMEOUT);
        }
    }

}
