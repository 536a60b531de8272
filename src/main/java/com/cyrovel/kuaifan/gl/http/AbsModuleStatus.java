package com.cyrovel.kuaifan.gl.http;

/**
 * A module whose caller reads the reply's status itself: every reply of the server reaches
 * doneSuccess(status, json); failures and retries are those of AbsModule.
 */
public abstract class AbsModuleStatus extends AbsModule implements CallBackStatusInterface {

    @Override
    protected void onResult(int status, String msg, String json) {
        doneSuccess(status, json);
    }

    @Override
    public final void doneSuccess(String json) {
        doneSuccess(200, json);
    }
}
