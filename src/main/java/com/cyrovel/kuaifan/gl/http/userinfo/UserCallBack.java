/*
 * Receives one UserResult code from IUser when a user-info request ends.
 */
package com.cyrovel.kuaifan.gl.http.userinfo;

public interface UserCallBack {

    void fetchResult(int fetchResult);

}
