package com.cyrovel.kuaifan.gl.http;

import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.model.URLModel;
import com.cyrovel.kuaifan.gl.model.URLParams;
import com.cyrovel.kuaifan.gl.utils.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request of the protocol, run by ScheduleFactory. Each run() is one attempt through
 * AsyncHttp; after retryCount failed attempts on the main list the model switches once to its
 * default list, and when that is used up too (or there is none) the failure is reported once.
 */
public abstract class AbsModule implements Runnable, CallBackInterface {

    private URLModel model;
    private URLParams[] params;
    private volatile int threadIndex = 0;
    private volatile boolean threadRunResult = false;
    /** Set once the outcome has been handed to the subclass. */
    private boolean reported = false;

    /**
     * @param key    key of the request in the URL list
     * @param params fields sent with the common ones of Util.baseJson()
     */
    protected void init(String key, URLParams... params) {
        this.model = Util.getModel(key);
        this.params = params;
        this.threadIndex = 0;
        this.threadRunResult = false;
        this.reported = false;
    }

    public URLModel getModel() {
        return model;
    }

    public boolean isThreadRunResult() {
        return threadRunResult;
    }

    public int getThreadIndex() {
        return threadIndex;
    }

    @Override
    public void run() {
        synchronized (this) {
            threadIndex++;
        }
        AsyncHttp http = new AsyncHttp(model, new AsyncHttp.AsyncHttpInterface() {
            @Override
            public void requestSuccess(String jsonString) {
                onReply(jsonString);
            }

            @Override
            public void requestError(String msg) {
                onAttemptFailed(false, msg);
            }

            @Override
            public void netError() {
                onAttemptFailed(true, "");
            }
        });
        http.setParams(buildParams().toString());
        http.exec();
    }

    private JSONObject buildParams() {
        JSONObject json = Util.baseJson();
        if (params != null) {
            for (URLParams p : params) {
                try {
                    json.put(p.getKey(), p.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return json;
    }

    private void onReply(String jsonString) {
        JSONObject json;
        try {
            json = new JSONObject(jsonString);
        } catch (JSONException e) {
            // unreadable reply: counts as a failed attempt
            onAttemptFailed(false, GTCLang.getString("lan_b18"));
            return;
        }
        synchronized (this) {
            if (reported) {
                return;
            }
            reported = true;
            threadRunResult = true;
            model.setResult(true);
        }
        onResult(json.optInt("status"), json.optString("msg"), jsonString);
    }

    /**
     * The server answered: status 200 is success, any other status a failure with its message.
     */
    protected void onResult(int status, String msg, String json) {
        if (status == 200) {
            doneSuccess(json);
        } else {
            doneFailed(msg);
        }
    }

    private void onAttemptFailed(boolean noNetwork, String msg) {
        synchronized (this) {
            if (reported) {
                return;
            }
            model.setReturnNum();
            if (model.getReturnNum() < model.getRetryCount()) {
                return;
            }
            String[] defaults = model.getDefaultArray();
            if (!model.isDefault() && defaults != null && defaults.length > 0) {
                model.reset();
                model.setUrl(TextUtils.join(",", defaults));
                return;
            }
            reported = true;
        }
        if (noNetwork) {
            networkError();
        } else {
            doneFailed(msg);
        }
    }
}
