/*
 * Requests user info via AbsModule under "getuserinfo", saves the reply's fields with SPUtil and
 * reports the outcome to an optional UserCallBack through UserResult codes.
 */
package com.cyrovel.kuaifan.gl.http.userinfo;

import com.cyrovel.kuaifan.gl.GTCKey;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONObject;

public class IUser extends AbsModule {

    String TAG = "IUser";

    /**
     * May be null; each hook then skips reporting.
     */
    private UserCallBack callBack;

    public IUser(UserCallBack callBack) {
        this.callBack = callBack;
        super.init("getuserinfo");
    }

    @Override
    public void doneSuccess(String data) {
        try {
            // A missing key or wrong type jumps to the catch and reports failure, but earlier puts
            // stay saved: a reply without "isbind" still stores expiry, usertype and receive.
            JSONObject jsonObject = new JSONObject(data);
            String daoqi = jsonObject.getString("daoqi");
            daoqi = GTCKey.encryptParams(daoqi);
            SPUtil.putString("key.expire", daoqi);
            SPUtil.putInt("key.usertype", jsonObject.getInt("usertype"));
            SPUtil.putString("key.receive", jsonObject.getString("receive"));
            SPUtil.putInt("key.isbind", jsonObject.getInt("isbind"));
            // Only an is_vip of exactly 1 stores true; 0, 2 or -1 all store false.
            SPUtil.putBoolean("key.isvip", (jsonObject.getInt("is_vip") == 1));
            if (callBack != null) {
                callBack.fetchResult(UserResult.RESULT_SUCCESS);
            }
        } catch (Exception e) {
            if (callBack != null) {
                callBack.fetchResult(UserResult.RESULT_FAILED);
            }
        }
    }

    @Override
    public void doneFailed(String errorInfo) {
        if (callBack != null) {
            callBack.fetchResult(UserResult.RESULT_FAILED);
        }
    }

    @Override
    public void networkError() {
        if (callBack != null) {
            callBack.fetchResult(UserResult.RESULT_FAILED);
        }
    }
}
