/*
 * Fetches the URL list with the "geturlDefaultl" request, sending the md5 of the cached list. When
 * the reply's up field is 1, the new content and md5 replace the cached ones. An ILocation request
 * then runs, and only its result triggers checkResult, which reports whether any URL list is
 * cached. A body that is not valid JSON skips the location step and reports at once. Request
 * failures and network errors call doneFailResult instead.
 */
package com.cyrovel.kuaifan.gl.http.geturlDefault;

import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.http.location.ILocation;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUrlDefault extends AbsModule {

    private UrlsCallBack callBack;

    public GetUrlDefault(UrlsCallBack callBack) {
        this.callBack = callBack;
        URLParams params = new URLParams();
        // Empty before any list was stored, since SPUtil.getString defaults to "".
        String urls_md5 = SPUtil.getString("key.urls_md5");
        params.setKey("md5");
        params.setValue(urls_md5);
        super.init("geturlDefaultl", params);
    }

    public void setCallBack(UrlsCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void doneSuccess(String body) {
        try {
            JSONObject data = new JSONObject(body);
            // A missing up, content or md5 field throws JSONException. The catch then skips the
            // location request and reports whatever list is already cached.
            if (data.getInt("up") == 1) {
                SPUtil.putString("key.allurl", data.getString("content"));
                SPUtil.putString("key.urls_md5", data.getString("md5"));
            }
            new ILocation(new ILocation.LocationCallBack() {
                @Override
                public void locationResult(boolean isSuccess) {
                    // isSuccess is ignored: the outcome depends only on whether a list is cached,
                    // so an older cached list still counts as success.
                    checkResult();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            checkResult();
        }
    }

    @Override
    public void doneFailed(String msg) {
        callBack.doneFailResult();
    }

    @Override
    public void networkError() {
        callBack.doneFailResult();
    }

    private void checkResult() {
        if (!TextUtils.isEmpty(SPUtil.getString("key.allurl"))) {
            callBack.doneResult(true);
        } else {
            callBack.doneResult(false);
        }
    }

    public interface UrlsCallBack {
        void doneResult(boolean result);
        void doneFailResult();
    }

}
