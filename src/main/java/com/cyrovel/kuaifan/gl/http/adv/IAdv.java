/*
 * Requests the "adv" module and, on success, stores each ad entry's "show" value and "param" in
 * SPUtil under a pair of keys chosen by the entry's "sign". The raw JSON is then passed to
 * AdvCallBack. Failures and network errors both go to requestFailed, with localized text for the
 * network case.
 */
package com.cyrovel.kuaifan.gl.http.adv;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAdv extends AbsModule{


    private AdvCallBack callBack;

    public IAdv(AdvCallBack advCallBack){
        this.callBack = advCallBack;
        super.init("adv");
    }

    public void setCallBack(AdvCallBack advCallBack) {
        this.callBack = advCallBack;
    }

    @Override
    public void doneSuccess(String json) {

        // The expected shape is {"list":[{"sign","show","param"},...]}; if any entry lacks one of
        // these strings, a JSONException ends the loop, leaving earlier entries stored and
        // skipping later ones.
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject object = jsonArray.getJSONObject(i);
                String sign = object.getString("sign");
                String url = object.getString("show");
                String param = object.getString("param");
                // Unknown signs are ignored, and a repeated sign overwrites the values stored for
                // it earlier.
                if (sign.equals("login_bottom")){
                    SPUtil.putString("key.advloginbottom", url);
                    SPUtil.putString("key.adv_login_bottom_param", param);
                }else if (sign.equals("reg_bottom")){
                    SPUtil.putString("key.advregbottom", url);
                    SPUtil.putString("key.adv_reg_bottom_param", param);
                }else if (sign.equals("index_bottom")){
                    SPUtil.putString("key.advindexbottom", url);
                    SPUtil.putString("key.adv_index_bottom_param", param);
                }else if (sign.equals("index_free")){
                    SPUtil.putString("key.advindexfree", url);
                    SPUtil.putString("key.adv_index_free_param", param);
                }else if (sign.equals("index_conn")){
                    SPUtil.putString("key.advindexconn", url);
                    SPUtil.putString("key.adv_index_conn_param", param);
                }else if (sign.equals("buy_bottom")){
                    SPUtil.putString("key.advbuybottom", url);
                    SPUtil.putString("key.adv_buy_bottom_param", param);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The raw json is forwarded even when parsing failed; a null callback, e.g. after
        // setCallBack(null), suppresses the notification.
        if (callBack != null){
            callBack.requestSuccess(json);
        }
    }

    @Override
    public void doneFailed(String errorInfo) {
        if (callBack != null){
            callBack.requestFailed(errorInfo);
        }
    }

    @Override
    public void networkError() {
        if (callBack != null){
            callBack.requestFailed(GTCLang.getString("lan_a7"));
        }
    }


    public interface AdvCallBack{
        void requestSuccess(String json);
        void requestFailed(String msg);
    }

}
