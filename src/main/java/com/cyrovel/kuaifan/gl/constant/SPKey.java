/*
 * Holds the string keys for values kept in SharedPreferences, so code that writes an entry and
 * code that reads it use the same name. Each advertisement slot has a pair of keys: a TYPE key for
 * whether it is shown and a PARAM key for its target.
 */
package com.cyrovel.kuaifan.gl.constant;

/**
 * 本类用于存放Shared Preference中Key
 */
public final class SPKey {

    /**
     * The adapters read key.xianluid and key.lang as literals, and neither is among these
     * constants.
     */
    public static final String KEY_USERID = "key.userid";//用户id
    public static final String KEY_USERNAME = "key.username";//用户名
    public static final String KEY_PASSWORD = "key.password";//用户密码
    /**
     * KEY_SESSION and KEY_EXPIRE have no comment saying what their stored values hold.
     */
    public static final String KEY_SESSION ="key.session";
    public static final String KEY_EXPIRE ="key.expire";
    public static final String KEY_USERTYPE = "key.usertype";//会员类型 0未充值（免费用户） 1已充值（Vip会员）
    public static final String KEY_RECEIVE = "key.receive";//是否领取免费三天会员 0未领取 1已领取
    public static final String KEY_UPDATE_TYPE = "key.updatetype";//是否需要更新版本 是否强制更新0：非强制1：强制
    public static final String KEY_UPDATE_URL = "key.updateurl";//下载更新路径
    public static final String KEY_UPDATE_TIPS = "key.updatetips";//更新提示
    //广告类别，层级关系，1.图片显示，2.网络地址跳转（内置webview），3地址跳转（外部浏览器），4apk下载
    //广告参数，层级关系（没内容时，可为空，当是2，3类型时，为导航地址，当是4类型时，为apk地址。）

    //首页连接上时
    public static final String KEY_ADV_INDEX_CONN_TYPE = "key.advindexconn";//广告展示类别 0 不展示，1展示
    public static final String KEY_ADV_INDEX_CONN_PARAM = "key.adv_index_conn_param";//广告参数，用于提供参数跳转

    //首页未连接上时
    public static final String KEY_ADV_INDEX_BOTTOM_TYPE = "key.advindexbottom";//广告展示类别 0 不展示，1展示
    public static final String KEY_ADV_INDEX_BOTTOM_PARAM = "key.adv_index_bottom_param";//广告参数，用于提供参数跳转

    //首页免费会员时
    public static final String KEY_ADV_INDEX_FREE_TYPE = "key.advindexfree";//广告展示类别 0 不展示，1展示
    public static final String KEY_ADV_INDEX_FREE_PARAM = "key.adv_index_free_param";//广告参数，用于提供参数跳转

    /**
     * The login, registration and buy slots use the same TYPE and PARAM pairing, with 0 or 1 under
     * each TYPE key as for the index slots.
     */
    public static final String KEY_ADV_LOGIN_BOTTOM_TYPE = "key.advloginbottom";//广告展示类别 0 不展示，1展示
    public static final String KEY_ADV_LOGIN_BOTTOM_PARAM = "key.adv_login_bottom_param";//广告参数，用于提供参数跳转

    public static final String KEY_ADV_REG_BOTTOM_TYPE = "key.advregbottom";//广告展示类别 0 不展示，1展示
    public static final String KEY_ADV_REG_BOTTOM_PARAM = "key.adv_reg_bottom_param";//广告参数，用于提供参数跳转

    public static final String KEY_ADV_BUY_BOTTOM_TYPE = "key.advbuybottom";//广告展示类别 0 不展示，1展示
    public static final String KEY_ADV_BUY_BOTTOM_PARAM = "key.adv_buy_bottom_param";//广告参数，用于提供参数跳转
}
