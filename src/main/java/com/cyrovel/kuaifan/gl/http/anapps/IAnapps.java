/*
 * Requests "getAnApps", sending the last stored md5 as a parameter, and on success stores the
 * server's md5 when "up" is 1 and the value differs. Every outcome goes through appsResult: true
 * with the raw JSON on success, false with the error text or "" otherwise.
 */
package com.cyrovel.kuaifan.gl.http.anapps;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IAnapps extends AbsModule {


    private AppsCallBack callBack;

    public IAnapps(AppsCallBack callBack){
        this.callBack = callBack;
        URLParams[] params = new URLParams[1];
        URLParams md5Param = new URLParams();
        md5Param.setKey("md5");
        // Is "" if no md5 was stored yet, so the first request sends an empty md5.
        String md5 = SPUtil.getString("key.anappsmd5", "");
        md5Param.setValue(md5);
        params[0] = md5Param;
        super.init("getAnApps", params);
    }

    public void setCallBack(AppsCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void doneSuccess(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String md5 = SPUtil.getString("key.anappsmd5", "");
            String serverMd5 = "";
            int up = object.getInt("up");
            // Any "up" other than 1 means nothing is stored, but the response is still reported as
            // a success.
            if (up != 1){
                callBack.appsResult(true, json);
                return;
            }
            serverMd5 = object.getString("md5");
            if (!md5.equals(serverMd5)){
                SPUtil.putString("key.anappsmd5", serverMd5);
            }
        } catch (JSONException e) {
            // If "up" or "md5" is missing, the exception is logged and the response is still
            // reported as a success.
            e.printStackTrace();
        }

        callBack.appsResult(true, json);
    }

    @Override
    public void doneFailed(String errorInfo) {
        callBack.appsResult(false, errorInfo);
    }

    @Override
    public void networkError() {
        callBack.appsResult(false, "");
    }

    public interface AppsCallBack{
        void appsResult(boolean success, String data);
    }

}
