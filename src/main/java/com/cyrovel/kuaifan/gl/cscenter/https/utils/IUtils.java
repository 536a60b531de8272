package com.cyrovel.kuaifan.gl.cscenter.https.utils;

import com.cyrovel.kuaifan.gl.cscenter.https.model.URLModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class IUtils {

    /**
     * Builds the chat model of key from the app's cached URL list ("key.allurl", a JSON object
     * key -> {"url":"a,b","timeout":10,...}): the first address of "url" and the timeout.
     * Null when the list is missing or lacks the key.
     */
    public static URLModel getModel(String key) {
        try {
            JSONObject all = new JSONObject(SPUtil.getString("key.allurl"));
            if (!all.has(key)) {
                return null;
            }
            JSONObject item = all.getJSONObject(key);
            URLModel model = new URLModel();
            model.setUrl(item.getString("url").split(",")[0].trim());
            model.setTimeout(item.optInt("timeout", 10));
            return model;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The base fields every request carries (user, session, device, version, language), as the
     * app's own requests send them.
     */
    public static JSONObject baseJson() throws JSONException {
        return Util.baseJson();
    }
}
