/*
 * Callback taking a success flag and zero or more string results.
 */
package com.cyrovel.kuaifan.gl.http.pack;

public interface PackCallBack {
    void packResult(boolean state, String... args);
}
