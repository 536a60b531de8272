/*
 * Sends the bindusername request with username and pas parameters through AbsModuleStatus and
 * relays every result to BindUserNameCallBack. Success passes on status and JSON, failure passes
 * the error text, and a network error gives an empty message.
 */
package com.cyrovel.kuaifan.gl.http.bindusername;

import com.cyrovel.kuaifan.gl.http.AbsModuleStatus;
import com.cyrovel.kuaifan.gl.model.URLParams;

public class IBindUserName extends AbsModuleStatus {


    private BindUserNameCallBack callBack;

    public IBindUserName(BindUserNameCallBack callBack, String username, String pas){
        this.callBack = callBack;
        URLParams p1 = new URLParams();
        p1.setKey("username");
        p1.setValue(username);
        URLParams p2 = new URLParams();
        p2.setKey("pas");
        p2.setValue(pas);
        URLParams[] params = {p1, p2};
        super.init("bindusername", params);
    }

    @Override
    public void doneSuccess(int status, String json) {
        // If requestSuccess throws, the exception is caught and requestFailed("") follows, so one
        // callback can receive both calls.
        try{
            callBack.requestSuccess(status, json);
        }catch (Exception e){
            callBack.requestFailed("");
        }
    }

    @Override
    public void doneFailed(String errorInfo) {
        callBack.requestFailed(errorInfo);
    }

    @Override
    public void networkError() {
        callBack.requestFailed("");
    }
}
