/*
 * Sends a close request carrying the given chart id under key chartid and reports completion
 * through CloseCallBack. Success, server failure and missing network all end in the same
 * closeResult call. The caller cannot tell these cases apart and learns only that the attempt is
 * over.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.close;

import com.cyrovel.kuaifan.gl.cscenter.https.AbsHttps;
import com.cyrovel.kuaifan.gl.cscenter.https.model.ModelParams;

public class IClose extends AbsHttps{

    private CloseCallBack callBack;

    public IClose(CloseCallBack callBack) {
        super();
        this.callBack = callBack;
    }

    public void close(String chartId){
        ModelParams modelParams = new ModelParams();
        modelParams.setKey("chartid");
        modelParams.setValue(chartId);
        super.post("close",modelParams);
    }

    @Override
    public void doneSuccess(String result) {
        callBack.closeResult();
    }

    @Override
    public void doneFailed(String error) {
        callBack.closeResult();
    }

    @Override
    public void networkError() {
        callBack.closeResult();
    }

}
