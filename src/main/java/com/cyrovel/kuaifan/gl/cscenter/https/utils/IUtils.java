package com.cyrovel.kuaifan.gl.cscenter.https.utils;

import com.cyrovel.kuaifan.gl.cscenter.https.model.URLModel;
import com.cyrovel.kuaifan.gl.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class IUtils {

    /**
     * Builds the chat model of key from the app's cached URL list (see Util.getModel): the first
     * address of "url" and the timeout. Null when the list is missing or lacks the key.
     */
    public static URLModel getModel(String key) {
        com.cyrovel.kuaifan.gl.model.URLModel app = Util.getModel(key);
        if (app == null) {
            return null;
        }
        URLModel model = new URLModel();
        model.setUrl(app.getUrlArray()[0].trim());
        model.setTimeout(app.getTimeout());
        return model;
    }

    /**
     * The base fields every request carries (user, session, device, version, language), as the
     * app's own requests send them.
     */
    public static JSONObject baseJson() throws JSONException {
        return Util.baseJson();
    }
}
