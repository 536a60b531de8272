/*
 * Requests the "package" endpoint through AbsModule and reports the outcome to a PackCallBack. A
 * g_mark parameter is sent only when one is given. On success the response body is passed along; a
 * server failure or network error passes no extra arguments.
 */
package com.cyrovel.kuaifan.gl.http.pack;

import android.text.TextUtils;

import com.cyrovel.kuaifan.gl.http.AbsModule;
import com.cyrovel.kuaifan.gl.model.URLParams;

public class IPack extends AbsModule {

    private PackCallBack callBack;

    public IPack(String g_mark, PackCallBack callBack){
        this.callBack = callBack;
        // A null or empty mark falls back to the parameterless init, so no empty g_mark key is
        // sent.
        if (!TextUtils.isEmpty(g_mark)) {
            URLParams[] paramsArray = new URLParams[1];
            URLParams markParams = new URLParams();
            markParams.setKey("g_mark");
            markParams.setValue(g_mark);
            paramsArray[0] = markParams;
            super.init("package", paramsArray);
        } else {
            super.init("package");
        }
    }

    @Override
    public void doneSuccess(String content) {
        callBack.packResult(true, content);
    }

    @Override
    public void doneFailed(String content) {
        callBack.packResult(false);
    }

    @Override
    public void networkError() {
        callBack.packResult(false);
    }

}
