/*
 * Defines string constants that name the actions passed between Activities.
 */
package com.cyrovel.kuaifan.gl.constant;

public class Actions {

    /**
     * Activity之间传送的动作类型对应的字符常量
     */
    public final static String ACTION_USERINFO = "com.cyrovel.kuaifan.gl.action.userinfo";
    /**
     * Sender and receiver must use the same constant, because an action matches only on its exact
     * string.
     */
    public final static String ACTION_CONNECT = "com.cyrovel.kuaifan.gl.action.connect";
    public final static String ACTION_DISCONNECT = "com.cyrovel.kuaifan.gl.action.disconnect";
    public final static String ACTION_DOWNCOMPLETE = "com.cyrovel.kuaifan.gl.action.downcomplete";
    public final static String ACTION_DOWNFAIL = "com.cyrovel.fastlink.gl.action.downfail";
    public final static String ACTION_OFFLINE = "com.cyrovel.kuaifan.gl.action.offline";

    /**
     * This value uses an activity path segment where the others above use an action segment.
     */
    public final static String ACTION_SELECT_COUNTRY = "com.cyrovel.kuaifan.gl.activity.selectcountry";

}
