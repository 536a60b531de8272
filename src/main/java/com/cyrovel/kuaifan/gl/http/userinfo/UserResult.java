/*
 * Integer codes passed to UserCallBack.fetchResult: 0 on success, 1 on failure.
 */
package com.cyrovel.kuaifan.gl.http.userinfo;

public final class UserResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
}
