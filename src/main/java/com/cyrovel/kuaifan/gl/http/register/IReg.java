/*
 * Sends a username and password to the "ureg" endpoint and reports the result to a
 * RegisterCallBack. On success it parses the JSON reply and stores the user id, name, password,
 * session id, user type and bind flag through SPUtil. Invalid JSON or a missing field is reported
 * as failure with an empty message. A server failure passes its content as the message, and a
 * network error passes the string GTCLang returns for request_timeout.
 */
package com.cyrovel.kuaifan.gl.http.register;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONObject;

public class IReg extends AbsModule {

    private RegisterCallBack callBack;

    public IReg(String username, String password, RegisterCallBack callBack){
        this.callBack = callBack;
        URLParams[] paramsArray = new URLParams[2];
        URLParams usernameParams = new URLParams();
        usernameParams.setKey("username");
        usernameParams.setValue(username);
        paramsArray[0] = usernameParams;
        URLParams passwordParams = new URLParams();
        passwordParams.setKey("password");
        passwordParams.setValue(password);
        paramsArray[1] = passwordParams;
        super.init("ureg", paramsArray);
    }

    @Override
    public void doneSuccess(String content) {
        // The stores run in order, so if a later field is missing the earlier keys stay written
        // even though failure is reported.
        try {
            JSONObject jsonObject = new JSONObject(content);
            SPUtil.putString("key.userid", jsonObject.getString("userid"));
            SPUtil.putString("key.username", jsonObject.getString("username"));
            SPUtil.putString("key.password", jsonObject.getString("password"));
            SPUtil.putString("key.session", jsonObject.getString("sessionid"));
            SPUtil.putInt("key.usertype", jsonObject.getInt("usertype"));
            SPUtil.putInt("key.isbind", jsonObject.getInt("isbind"));
            callBack.registerResult(true, "");
        } catch (Exception e) {
            e.printStackTrace();
            callBack.registerResult(false, "");
        }
    }

    @Override
    public void doneFailed(String content) {
        callBack.registerResult(false, content);
    }

    @Override
    public void networkError() {
        callBack.registerResult(false, GTCLang.getString("request_timeout"));
    }

    public interface RegisterCallBack {
        void registerResult(boolean isSuccess, String msg);
    }

}
