/*
 * Intent action names prefixed with the app package. Senders and intent filters must use identical
 * strings.
 */
package com.cyrovel.kuaifan.gl.vpn.constants;

public class Action {
    public static final String SERVICE = "com.cyrovel.kuaifan.gl.SERVICE";
    public static final String CLOSE = "com.cyrovel.kuaifan.gl.CLOSE";
    public static final String QUICK_SWITCH = "com.cyrovel.kuaifan.gl.QUICK_SWITCH";
}
