/*
 * Fetches via AbsModule under "pingurl" and stores the "url" of every entry in the reply's "list"
 * as one comma-joined string under "key.whitelist". Parse failures, failed replies and network
 * errors all leave the stored value as it was.
 */
package com.cyrovel.kuaifan.gl.http.whitelist;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IWhite extends AbsModule {

    public IWhite() {
        super.init("pingurl");
    }

    @Override
    public void doneSuccess(String data) {
        try {
            JSONObject object = new JSONObject(data);
            JSONArray jsonArray = object.getJSONArray("list");
            int length = jsonArray.length();
            StringBuilder sb = new StringBuilder();
            JSONObject item;
            for (int i = 0; i < length; i++) {
                item = jsonArray.getJSONObject(i);
                // The last entry gets no trailing comma, so urls a, b, c give "a,b,c"; an empty
                // list stores an empty string.
                if ((i + 1) == length) {
                    sb.append(item.getString("url"));
                } else {
                    sb.append(item.getString("url") + ",");
                }
            }
            // Saved only after the whole list parses, so one bad entry means nothing is stored.
            SPUtil.putString("key.whitelist", sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doneFailed(String errorInfo) {

    }

    @Override
    public void networkError() {

    }
}
