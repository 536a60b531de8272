/*
 * Single notification IClose fires when a close request ends, whatever its outcome.
 */
package com.cyrovel.kuaifan.gl.cscenter.https.close;

public interface CloseCallBack {

    void closeResult();

}
