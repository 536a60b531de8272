/*
 * Queries the "up" endpoint and tells the UpdateCallBack whether an update exists, along with its
 * must value. When there is an update, it also stores the tips text, download url and type through
 * SPUtil. setCallBack must be called before a reply arrives, since every result path calls the
 * callback.
 */
package com.cyrovel.kuaifan.gl.http.update;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class IUpdate extends AbsModule {

    private UpdateCallBack callBack;

    public IUpdate(){
        super.init("up");
    }

    public void setCallBack(UpdateCallBack callBack){
        this.callBack = callBack;
    }

    @Override
    public void doneSuccess(String content) {
        try {
            JSONObject jsonObject = new JSONObject(content);
            // An up value of 0 resets key.updatetype to 0; any other value is treated as an
            // available update.
            if(jsonObject.getInt("up") == 0){
                SPUtil.putInt("key.updatetype", 0);
                callBack.update(false, 0);
            }else {
                SPUtil.putString("key.updatetips", jsonObject.getString("content"));
                SPUtil.putString("key.updateurl", jsonObject.getString("url"));
                int must = jsonObject.getInt("must");
                SPUtil.putInt("key.updatetype", must);
                callBack.update(true, must);
            }
        }catch (JSONException e){
            e.printStackTrace();
            callBack.update(false, 0);
        }
    }

    @Override
    public void doneFailed(String content) {
        callBack.update(false, 0);
    }

    @Override
    public void networkError() {
        callBack.update(false, 0);
    }
}
