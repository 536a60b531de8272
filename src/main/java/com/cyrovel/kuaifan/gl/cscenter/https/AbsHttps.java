/*
 * Base for the chat-center request classes. post looks up the endpoint for a key, merges the
 * caller's key/value pairs into the JSON object from IUtils.baseJson, and hands the serialized
 * text to an AsyncHttp call. The shared listener turns the AsyncHttp outcomes into the three
 * CallBackInterface methods. A subclass therefore only builds parameters and reacts to
 * doneSuccess, doneFailed or networkError.
 */
package com.cyrovel.kuaifan.gl.cscenter.https;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.cscenter.https.model.ModelParams;
import com.cyrovel.kuaifan.gl.cscenter.https.model.URLModel;
import com.cyrovel.kuaifan.gl.cscenter.https.utils.AsyncHttp;
import com.cyrovel.kuaifan.gl.cscenter.https.utils.IUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsHttps implements CallBackInterface {


    private URLModel model;

    private AsyncHttp.AsyncHttpInterface asyncHttpInterface = new AsyncHttp.AsyncHttpInterface() {
        @Override
        public void requestSuccess(String result) {

            try {
                JSONObject obj = new JSONObject(result);
                // A reply counts as success only when its JSON status is 200. Any other status, or
                // text that is not JSON, ends in doneFailed with the msg field when it can be
                // read, and otherwise with an empty string.
                if(obj.getInt("status") == 200){
                    doneSuccess(result);
                }else if(obj.has("msg")){
                    try{
                        doneFailed(obj.getString("msg"));
                    }catch (JSONException ex){
                        doneFailed("");
                    }
                }else{
                    doneFailed("");
                }
            } catch (JSONException e) {
               doneFailed("");
            }
        }

        @Override
        public void requestError(String error) {
            doneFailed(error);
        }

        @Override
        public void netError() {
            networkError();
        }
    };

    protected void post(String key, ModelParams... params){
        URLModel model = IUtils.getModel(key);
        // When no endpoint is found for the key, no request is made and the subclass gets
        // doneFailed once with the url_empty text.
        if(model == null){
            doneFailed(GTCLang.getString("url_empty"));
            return;
        }
        try{
            JSONObject jsonObject = IUtils.baseJson();
            if(params != null){
                for (ModelParams item : params){
                    jsonObject.put(item.getKey(),item.getValue());
                }
            }

            AsyncHttp mAsyncHttp = new AsyncHttp(model,asyncHttpInterface);
            mAsyncHttp.setParams(jsonObject.toString());
            mAsyncHttp.exec();

        } catch (Exception e) {
            e.printStackTrace();
            doneFailed(GTCLang.getString("lan_b18"));
        }
    }


}
