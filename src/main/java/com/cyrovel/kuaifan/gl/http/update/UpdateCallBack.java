/*
 * Reports whether an update is needed and the stored must value.
 */
package com.cyrovel.kuaifan.gl.http.update;

public interface UpdateCallBack {
    void update(boolean needUpdate, int updateType);
}
