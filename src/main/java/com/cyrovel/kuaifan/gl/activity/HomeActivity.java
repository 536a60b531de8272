/*
 * Runs the main screen of a VPN client. It binds the views, reads persisted flags and strings
 * through SPUtil, and turns taps into broadcasts that the activity's own receiver handles. A
 * connect tap goes through beginConnect, optionally an interstitial ad, then checkConnect, a
 * delayed connect broadcast, setProfile and the line check callback, which fills profile 1 and
 * calls prepareStartService. initStatus, called by the base class, maps status codes 0 to 3 onto
 * the button, progress view and dot animation. Ads are built only after IAdv succeeds.
 * Free-traffic claims run through receive and asyncHttpInterface and then refresh user info
 * through IUser.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCApplication;
import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.GTCKey;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.cscenter.CSCenterActivity;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.TextMessage;
import com.cyrovel.kuaifan.gl.cscenter.https.send.ISend;
import com.cyrovel.kuaifan.gl.cscenter.https.send.SendCallBack;
import com.cyrovel.kuaifan.gl.http.AsyncHttp;
import com.cyrovel.kuaifan.gl.http.adv.IAdv;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.userinfo.IUser;
import com.cyrovel.kuaifan.gl.http.whitelist.IWhite;
import com.cyrovel.kuaifan.gl.http.xianlu.ILine;
import com.cyrovel.kuaifan.gl.model.URLModel;
import com.cyrovel.kuaifan.gl.model.XianLu;
import com.cyrovel.kuaifan.gl.utils.CacheUtils;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.utils.Util;
import com.cyrovel.kuaifan.gl.vpn.AbsHomeActivity;
import com.cyrovel.kuaifan.gl.vpn.AccelVpnService;
import com.cyrovel.kuaifan.gl.vpn.database.Profile;
import com.cyrovel.kuaifan.gl.widget.DotProgressView;
import com.cyrovel.kuaifan.gl.widget.popupWindow.CommonPopupWindow;
import com.cyrovel.kuaifan.gl.widget.popupWindow.CommonUtil;
import com.cyrovel.kuaifan.gl.widget.statusbar.LightStatusBarCompat;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONObject;

public class HomeActivity extends AbsHomeActivity implements CommonPopupWindow.ViewInterface {

    private ImageView iv_right;
    private ImageView iv_anim;
    private DotProgressView dotProgressView;
    private ImageView iv_wifi;
    private ImageView iv_menu;

    /**
     * Frame animation used as the background of iv_anim; the cast in setupViews needs
     * animation_list1 to be an animation-list drawable. beginAnimation starts it and every
     * disconnect path stops it.
     */
    private AnimationDrawable connectAnimation = null;

    private TextView tv_surplus_time;
    private TextView tv_connect;
    private RelativeLayout rl_connect;
    private TextView tv_point;
    private Button bt_receive;
    private ImageView ic_connect_bac;
    private TextView tv_pro;
    private RelativeLayout rl_adview;
    private TextView tv_receive_des;

    private TextView tv_start_name;
    private FrameLayout fl_sw;
    private SwitchButton sb_code;
    private ImageView iv_global;
    private ImageView iv_cn;
    private LinearLayout ll_global;
    private LinearLayout ll_cn;
    private TextView tv_global;
    private TextView tv_cn;
    private ImageView iv_kefu;

    /**
     * Set only by setRouteMode from key.raoxingmdoe: 1 gives "CN", 2 or 3 give "global", and any
     * other value keeps the previous name, which is null before the first call. beginConnect
     * passes it to Util.copyFile and pingCheckCallBack copies it into the profile.
     */
    private String routeName;

    /**
     * Reloaded from SPUtil in onActivityResult just before use; when it is true, the disconnect
     * animation is skipped there but the disconnect broadcast is still sent.
     */
    private boolean changestate = false;
    /**
     * Request code for SelectorCountryActivity. onActivityResult treats any other request code as
     * the service start result.
     */
    private int COUNTRYREQUESTCODE = 199;

    private RelativeLayout rl_2;
    private RelativeLayout rl_4;
    private RelativeLayout rl_6;
    private RelativeLayout rl_7;
    private RelativeLayout rl_8;
    private RelativeLayout rl_12;
    private RelativeLayout rl_13;
    private TextView tv_country;

    private RelativeLayout rl_kefu;

    private TextView tv_username;
    private TextView tv_left_expire;
    private TextView tv_left2;
    private TextView tv_left4;
    private TextView tv_left6;
    private TextView tv_left7;
    private TextView tv_left8;
    private TextView tv_left11;
    private TextView tv_left12;
    /**
     * Built by showReceiveWindow and stays null until then, so every use checks for null; it is
     * dismissed after a claim response and in onDestroy.
     */
    private CommonPopupWindow receiveWindow = null;
    private TextView tv_pop_1;
    private TextView tv_pop_2;
    private TextView tv_receive;

    /**
     * Both ads stay null until advCallBack succeeds, which is why onPause, onResume, onDestroy and
     * beginConnect check them first.
     */
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Customer service sender, used when Util.haveKefu returns an empty URL; its result comes back
     * through sendCallBack.
     */
    private ISend iSend = null;
    private TextMessage textMessage = null;

    /**
     * Message code for the dot animation; removeMessages uses it to cancel pending ticks.
     */
    private final int CHANGE_TITLE_WHAT = 1;
    /**
     * Largest number of dots shown before the text is emptied again.
     */
    private final int MAX_SUFFIX_NUMBER = 3;
    /**
     * Delay in milliseconds between two dot ticks.
     */
    private final int CHANGE_TITLE_DELAYMILLIS = 400;

    /**
     * Dot count and the text built from it; both are reset together whenever the cycle restarts or
     * tv_point is hidden.
     */
    private int current = 0;
    private StringBuilder builder = new StringBuilder();

    /**
     * Each tick changes the dots after tv_connect. Starting from 0 with an empty builder, ticks
     * show ".", "..", "...", then current reaches 4, so both reset and the text is empty. One full
     * cycle is four frames, 1600 ms at 400 ms each. The handler is created with the activity, so
     * ticks run on the main thread and can touch views directly.
     */
    @SuppressLint("HandlerLeak")
    private Handler pointHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CHANGE_TITLE_WHAT) {
                //自增
                current++;
                if (current > MAX_SUFFIX_NUMBER) {
                    //如果计数超过最大后缀数，清空Builder，计数重置
                    current = 0;
                    // The empty frame is shown too, which gives a visible pause before the dots
                    // start again.
                    builder.delete(0, builder.length());
                } else {
                    //否则就添加一个"."
                    builder.append(".");
                }
                tv_point.setText(builder.toString());
                // Scheduling the next tick depends on visibility. Hiding tv_point ends the loop
                // after one more tick, and the counter is cleared so the next start begins from
                // one dot.
                if (tv_point.getVisibility() == View.VISIBLE) {
                    //延迟指定时间后继续发送消息
                    addPoint();
                } else {
                    //不可见时，清空文本，不发消息
                    current = 0;
                    builder.delete(0, builder.length());
                }
            }
        }
    };

    /**
     * Rewarded ad for the free-traffic popup. It is null until the ad config arrives and is
     * replaced with a freshly loading ad after each close.
     */
    RewardedAd gameOverRewardedAd;


    /**
     * Removing any pending tick first keeps at most one in the queue, so the repeated calls from
     * initStatus cases 2 and 3 do not speed up the dots.
     */
    private void addPoint() {
        pointHandler.removeMessages(CHANGE_TITLE_WHAT);
        pointHandler.sendEmptyMessageDelayed(CHANGE_TITLE_WHAT, CHANGE_TITLE_DELAYMILLIS);
    }

    /**
     * IWhite is scheduled before super.onCreate, ahead of the base class setup. The ISend wiring
     * must be done before setupViews because the kefu click handlers use iSend. loadAdv runs last
     * because its callback adds the banner into rl_adview, which only exists after setContentView.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        ScheduleFactory.createSchedule(new IWhite());
        super.onCreate(savedInstanceState);
        LightStatusBarCompat.setLightStatusBar(this.getWindow(), false);
        // Clears the logout flag that the menu's logout item sets to true before leaving this
        // screen.
        SPUtil.putBoolean("key.logout", false);
        iSend = new ISend(sendCallBack);
        textMessage = new TextMessage();
        iSend.setMessageModel(textMessage);
        setContentView(R.layout.activity_home);
        setupViews();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.cyrovel.kuaifan.gl.action.disconnect");           //关闭vpn
        filters.addAction("com.cyrovel.kuaifan.gl.action.connect");              //连接vpn
        filters.addAction("com.cyrovel.kuaifan.gl.activity.selectcountry");      //选择国家
        // The receiver is registered with a broadcast permission, so only senders holding that
        // permission are delivered; onDestroy unregisters it.
        registerReceiver(receiver, filters, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        loadAdv();
    }

    private void loadAdv() {
        ScheduleFactory.createSchedule(new IAdv(advCallBack));
    }

    /**
     * Both callbacks may come from a worker thread, so the success path moves to the UI thread
     * before creating views. The order is the interstitial, then the banner, then the rewarded ad.
     * All three use unit ids read from SPUtil at that moment. On failure nothing is built, and the
     * null checks elsewhere fall back to connecting or claiming without ads.
     */
    private IAdv.AdvCallBack advCallBack = new IAdv.AdvCallBack() {
        @Override
        public void requestSuccess(String json) {
            runOnUiThread(() -> {
                Log.e("SuperHomeActivity", "requestSuccess: " + SPUtil.getString("key.adv_index_free_param"));
                checkConnectAdv();
                checkHomeBottomAdv();
                gameOverRewardedAd = createAndLoadRewardedAd(SPUtil.getString("key.adv_index_free_param"));
            });
        }

        @Override
        public void requestFailed(String errorMessage) {
        }

        // The listener is attached right after loadAd. Closing the ad loads the next one for the
        // following tap and then continues the connection through checkConnect, so a shown
        // interstitial replaces the direct checkConnect call in beginConnect.
        private void checkConnectAdv() {
            String connparam = SPUtil.getString("key.adv_index_conn_param");
            mInterstitialAd = new InterstitialAd(HomeActivity.this);
            mInterstitialAd.setAdUnitId(connparam);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    checkConnect();
                }
            });
        }

        // The banner is always created, loaded and centred in rl_adview. Only the container
        // visibility follows key.advindexbottom, where "0" hides it and any other value shows it.
        // onResume applies the same rule again.
        private void checkHomeBottomAdv() {
            String bottomsSwitch = SPUtil.getString("key.advindexbottom");
            String bottomParams = SPUtil.getString("key.adv_index_bottom_param");
            mAdView = new AdView(HomeActivity.this);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(bottomParams);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("SuperHomeActivity", "load fail :" + errorCode);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.e("SuperHomeActivity", "onAdLoaded");
                }
            });
            mAdView.loadAd(adRequest);
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            relParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            rl_adview.addView(mAdView, relParams);
            if (bottomsSwitch.equals("0")) {
                rl_adview.setVisibility(View.GONE);
            } else {
                rl_adview.setVisibility(View.VISIBLE);
            }
        }
    };


    /**
     * Returns at once while the load goes on in the background. A failed load is only logged, so
     * the returned object is kept either way and later shows or fails to show on its own.
     */
    public RewardedAd createAndLoadRewardedAd(String id) {
        Log.e("SuperHomeActivity", "createAndLoadRewardedAd: " + id);
        RewardedAd rewardedAd = new RewardedAd(this, id);
        RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                Log.e("SuperHomeActivity", "onRewardedAdFailedToLoad: " + errorCode);
            }

            @Override
            public void onRewardedAdLoaded() {
            }
        };
        AdRequest adRequest = new AdRequest.Builder().build();
        rewardedAd.loadAd(adRequest, adLoadCallback);
        return rewardedAd;
    }

    /**
     * Binds views and click handlers once. It also sets the initial texts and the route mode
     * display from SPUtil before the first initStatus call can touch these views.
     */
    private void setupViews() {

        rl_adview = findViewById(R.id.rl_adview);

        fl_sw = findViewById(R.id.fl_sw);

        iv_right = findViewById(R.id.iv_right);
        iv_right.setImageResource(R.mipmap.img_06);
        dotProgressView = findViewById(R.id.dotProgressView);
        tv_start_name = findViewById(R.id.tv_start_name);
        sb_code = findViewById(R.id.sb_code);


        iv_menu = findViewById(R.id.iv_menu);

        iv_menu.setOnClickListener(view -> {
            showMenu();
        });

        ll_global = findViewById(R.id.ll_global);
        ll_cn = findViewById(R.id.ll_cn);
        iv_global = findViewById(R.id.iv_global);
        iv_cn = findViewById(R.id.iv_cn);
        tv_global = findViewById(R.id.tv_global);
        tv_cn = findViewById(R.id.tv_cn);

        tv_global.setText(GTCLang.getString("lan_w17"));
        tv_cn.setText(GTCLang.getString("lan_w18"));

        // Mode 1, also the default, shows the switch off with the second radio on; any other
        // stored value shows the switch on with the first radio on. checkGlobal keeps the same
        // mapping.
        int code = SPUtil.getInt("key.raoxingmdoe", 1);
        if (code == 1) {
            sb_code.setChecked(false);
            iv_global.setImageDrawable(getResources().getDrawable(R.drawable.redio));
            iv_cn.setImageDrawable(getResources().getDrawable(R.drawable.redio_on));
        } else {
            sb_code.setChecked(true);
            iv_global.setImageDrawable(getResources().getDrawable(R.drawable.redio_on));
            iv_cn.setImageDrawable(getResources().getDrawable(R.drawable.redio));
        }


        iv_kefu = findViewById(R.id.iv_kefu);
        // An empty kefu URL starts a chat by sending an empty message with a loading dialog, and
        // sendCallBack later opens CSCenterActivity. Otherwise the page is opened with the stored
        // language, "CN" by default, as a query parameter.
        iv_kefu.setOnClickListener(view -> {
            String kefuUrl = Util.haveKefu();
            String lang = SPUtil.getString("key.lang", "CN");
            if (kefuUrl.equals("")) {
                mLoading.setMessage(GTCLang.getString("lan_w3"));
                mLoading.show();
                iSend.send("", "0", "1");
            } else {
                WebActivity.loadUrl(this, kefuUrl + "?lang=" + lang, GTCLang.getString("lan_w13"));
            }
        });


        tv_surplus_time = findViewById(R.id.tv_surplus_time);
        String cippherexpire = SPUtil.getString("key.expire");
        String surplus = GTCKey.decryptParams(cippherexpire);
        GTCLang.getValWithLanguage(surplus);

        tv_connect = findViewById(R.id.tv_connect);
        tv_point = findViewById(R.id.tv_point);
        rl_connect = findViewById(R.id.rl_connect);
        bt_receive = findViewById(R.id.bt_login);

        // key.receive "1", the default, means the free traffic is already claimed: the button gets
        // the btn_bac4 look and a tap only shows a toast. Any other value enables the claim.
        // onResume and infoSuccess apply the same styling.
        if (SPUtil.getString("key.receive", "1").equals("1")) {
            bt_receive.setText(GTCLang.getString("lan_c13"));
            bt_receive.setBackground(getResources().getDrawable(R.drawable.btn_bac4));
        } else {
            bt_receive.setBackground(getResources().getDrawable(R.drawable.btn_bac3));
            bt_receive.setText(GTCLang.getString("lan_c14"));
        }
        bt_receive.setOnClickListener(view -> {
            if (SPUtil.getString("key.receive", "1").equals("1")) {
                T.showShort(this, GTCLang.getString("lan_c3"));
            } else {
                receive();
            }
        });
        // With no saved line id, the tap only opens the country picker.
        rl_connect.setOnClickListener(view -> {
            String mXianluid = SPUtil.getString("key.xianluid", "");
            if (mXianluid.isEmpty()) {
                //选择国家

                Intent intent = new Intent();
                intent.setClass(this, SelectorCountryActivity.class);
                startActivityForResult(intent, COUNTRYREQUESTCODE);
                return;
            }
            // Only states 0 (idle) and 1 (connected) accept taps; during states 2 and 3 the tap is
            // ignored, which prevents a second start while one is running.
            if (clickState <= 1) {
                boolean isConnect = SPUtil.getBoolean("key.vpnstate", false);
                beginConnect(isConnect);
            }
        });
        ic_connect_bac = findViewById(R.id.ic_connect_bac);
        iv_anim = findViewById(R.id.iv_anim);
        tv_pro = findViewById(R.id.tv_pro);
        // Loaded from the app assets on each setupViews call; a missing font file would throw
        // here.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Erasitc.ttf");
        tv_pro.setTypeface(typeface);
        connectAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_list1);
        iv_anim.setBackground(connectAnimation);
        tv_receive_des = findViewById(R.id.tv_receive_des);
        tv_receive_des.setText(GTCLang.getString("lan_d12"));

        // Same picker as the empty line id path; the choice comes back in onActivityResult under
        // COUNTRYREQUESTCODE.
        findViewById(R.id.ll_sele_country).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(this, SelectorCountryActivity.class);
            startActivityForResult(intent, COUNTRYREQUESTCODE);
        });
        tv_country = findViewById(R.id.tv_country);
        tv_country.setText(GTCLang.getString("lan_c12"));
        tv_start_name.setText(GTCLang.getString("lan_c12"));

        // Called after the default labels are set, so a stored country name overrides them and an
        // empty one shows the fallback text.
        setCountryName();

        // Switching mode while connected first asks for confirmation, then broadcasts a disconnect
        // and toggles. The new mode only takes effect on the next connect, when beginConnect calls
        // setRouteMode.
        fl_sw.setOnClickListener(view -> {
            //判断当前的规则，取反
            boolean connect = SPUtil.getBoolean("key.vpnstate", false);
            if (connect) {
                alertDialog.setTitle("系统提示");
                alertDialog.setMessage("您当前为已连接状态，如切换加速模式将断开连接");
                alertDialog.setBtn_cancel(view2 -> {
                    alertDialog.dismiss();
                }, "取消");
                alertDialog.setBtn_ok(view2 -> {
                    alertDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction("com.cyrovel.kuaifan.gl.action.disconnect");
                    sendBroadcast(intent);
                    checkGlobal();
                }, "确定");
                alertDialog.show();
            } else {
                checkGlobal();
            }
        });
    }

    /**
     * Flips the stored mode and key.accel together: 1 becomes 2 with accel true, and any other
     * value, 3 included, becomes 1 with accel false.
     */
    private void checkGlobal() {
        int code = SPUtil.getInt("key.raoxingmdoe", 1);
        if (code == 1) {
            sb_code.setChecked(true);
            SPUtil.putInt("key.raoxingmdoe", 2);
            SPUtil.putBoolean("key.accel", true);
        } else {
            sb_code.setChecked(false);
            SPUtil.putInt("key.raoxingmdoe", 1);
            SPUtil.putBoolean("key.accel", false);
        }
    }

    /**
     * Colours everything after the first colon red. For "Time: 5 days" the colon is at 4, so the
     * span covers 5 to the end. With no colon, indexOf gives -1 and the whole text turns red.
     */
    private void setSurplusTime(String timeinfo) {
        SpannableString ss = new SpannableString(timeinfo);
        int index = timeinfo.indexOf(":");
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), index + 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_surplus_time.setText(ss);
    }

    @Override
    protected void onDestroy() {
        // The banner is released and the receiver registered in onCreate is removed before the
        // base class teardown.
        if (mAdView != null) mAdView.destroy();
        unregisterReceiver(receiver);
        if (receiveWindow != null && receiveWindow.isShowing()) {
            receiveWindow.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (mAdView != null) mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Visibility and button style are applied again on every resume because the ad switch and
        // key.receive can change while other screens are in front.
        if (SPUtil.getString("key.advindexbottom").equals("0")) {
            rl_adview.setVisibility(View.GONE);
        } else {
            rl_adview.setVisibility(View.VISIBLE);
        }
        if (mAdView != null) mAdView.resume();
        super.onResume();
        if (SPUtil.getString("key.receive", "1").equals("1")) {
            bt_receive.setText(GTCLang.getString("lan_c13"));
            bt_receive.setBackground(getResources().getDrawable(R.drawable.btn_bac4));
        } else {
            bt_receive.setBackground(getResources().getDrawable(R.drawable.btn_bac3));
            bt_receive.setText(GTCLang.getString("lan_c14"));
        }
    }

    /**
     * Translates the stored mode into the route name used for the copied file and the profile; it
     * runs at the start of each beginConnect.
     */
    private void setRouteMode() {
        int code = SPUtil.getInt("key.raoxingmdoe", 1);
        if (code == 1) {
            //中国
            routeName = "CN";
        } else if (code == 2) {
            routeName = "global";
        } else if (code == 3) {
            routeName = "global";
        }
    }

    /**
     * Stores the status as clickState, which also gates the connect button. In case 0 the
     * disconnect animation runs from 100 only if the dots had reached 100. Case 1 persists
     * progress 100 and finishes the connect animation. Case 2, entered from beginAnimation, and
     * case 3 show the dots. Both stop the dot loop only by hiding tv_point elsewhere, while cases
     * 0 and 1 cancel it directly. Any other code only updates clickState.
     */
    @Override
    protected void initStatus(int status) {
        clickState = status;
        switch (clickState) {
            case 0:             //未连接
                isConnected = false;
                iv_right.setImageResource(R.mipmap.img_06);
                SPUtil.putInt("mConnectProgress", 0);
                if (dotProgressView.getProgress() == 100) {
                    mDisconnectProgress = 100;
                    disconnectProgress(dotProgressView, tv_pro, rl_connect, tv_connect, tv_point, iv_anim, ic_connect_bac, sb_code);
                }
                pointHandler.removeMessages(CHANGE_TITLE_WHAT);
                break;
            case 1:             //连接成功
                isConnected = true;
                iv_right.setImageResource(R.mipmap.img_03);
                SPUtil.putInt("mConnectProgress", 100);
                keepTicking = true;
                connectProgress(dotProgressView, tv_pro, rl_connect, iv_anim, ic_connect_bac, tv_connect, tv_point, sb_code);
                pointHandler.removeMessages(CHANGE_TITLE_WHAT);
                break;
            case 2:
                isConnected = false;
                SPUtil.putInt("mConnectProgress", 0);
                ic_connect_bac.setVisibility(View.INVISIBLE);
                rl_connect.setBackground(getResources().getDrawable(R.drawable.accel_connect));
                tv_connect.setText(GTCLang.getString("lan_c5"));
                tv_point.setVisibility(View.VISIBLE);
                addPoint();
                break;
            case 3:             //连接中
                tv_point.setVisibility(View.VISIBLE);
                tv_connect.setText(GTCLang.getString("lan_a52"));
                addPoint();
                break;
        }
    }


    /**
     * The route file is copied before either branch, on disconnect too. When connected, the UI
     * animates down from 100 before the disconnect broadcast goes out. When idle, the interstitial
     * is shown only if key.advindexconn is "1" and an ad is loaded; otherwise the connection
     * continues straight away.
     */
    private void beginConnect(boolean isConnect) {
        setRouteMode();
        Util.copyFile(routeName);
        if (isConnect) {
            mDisconnectProgress = 100;
            disconnectProgress(dotProgressView, tv_pro, rl_connect, tv_connect, tv_point, iv_anim, ic_connect_bac, sb_code);
            Intent intent = new Intent();
            intent.setAction("com.cyrovel.kuaifan.gl.action.disconnect");
            sendBroadcast(intent);
            connectAnimation.stop();
        } else {
            if (SPUtil.getString("key.advindexconn").equals("1")) {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    checkConnect();
                }
            } else {
                checkConnect();
            }
        }
    }

    /**
     * The dialog is fully set up before canConnect, a base class method, receives it; only a true
     * result starts the animation. The connect broadcast is posted 500 ms later on a handler of
     * the current, main, thread, which gives the fade-in time to begin.
     */
    private void checkConnect() {
        alertDialog.setBtn_cancel(null, "");
        alertDialog.setBtn_ok(view1 -> alertDialog.dismiss(), GTCLang.getString("lan_a34"));
        alertDialog.setTitle(GTCLang.getString("lan_a31"));
        alertDialog.setMessage(GTCLang.getString("lan_a32"));
        boolean autoClose = canConnect(alertDialog);
        if (autoClose) {
            ic_connect_bac.setVisibility(View.INVISIBLE);
            beginAnimation();
            new Handler().postDelayed(() -> {
                Intent intent = new Intent();
                intent.setAction("com.cyrovel.kuaifan.gl.action.connect");
                sendBroadcast(intent);
            }, 500);
        }
    }

    /**
     * Resets progress to 0 and clears the cancel flag before the progress runs, so a start that
     * was cancelled earlier does not stop this one. Both views fade from alpha 0 to 1 over 1000
     * ms, and initStatus(2) is called last to start the dots.
     */
    private void beginAnimation() {
        isCancelStart = false;
        ic_connect_bac.setVisibility(View.INVISIBLE);
        mConnectProgress = 0;
        keepTicking = true;
        connectProgress(dotProgressView, tv_pro, rl_connect, iv_anim, ic_connect_bac, tv_connect, tv_point, sb_code);
        connectAnimation.start();

        iv_anim.setVisibility(View.VISIBLE);
        iv_anim.setAlpha(0);
        tv_pro.setVisibility(View.VISIBLE);
        tv_pro.setAlpha(0);
        tv_pro.animate().alpha(1.0f).setDuration(1000).setListener(null);
        iv_anim.animate().alpha(1.0f).setDuration(1000).setListener(null);
        initStatus(2);
    }

    /**
     * The stored country name goes through the language table. An empty result, for example before
     * any country has been picked, shows the fixed fallback text on both labels.
     */
    private void setCountryName() {
        String name = SPUtil.getString("key.countryname", "");
        String countryname = GTCLang.getValWithLanguage(name);
        if (countryname.equals("")) {
            tv_country.setText("请选择线路");
            tv_start_name.setText("请选择线路");
        } else {
            tv_country.setText(GTCLang.getValWithLanguage(name));
            tv_start_name.setText(GTCLang.getValWithLanguage(name));
        }
    }

    @Override
    protected void changeLanguageEvent() {
        setCountryName();
        String cippherexpire = SPUtil.getString("key.expire");
        String surplus = GTCKey.decryptParams(cippherexpire);
        String timeinfo = GTCLang.getValWithLanguage(surplus);
        // The label and value are joined with ": " so that setSurplusTime colours only the value.
        setSurplusTime(GTCLang.getString("lan_w5") + ": " + timeinfo);
        tv_connect.setText(GTCLang.getString("lan_c4"));
        tv_receive_des.setText(GTCLang.getString("lan_d12"));
        tv_global.setText(GTCLang.getString("lan_w17"));
        tv_cn.setText(GTCLang.getString("lan_w18"));
        if (tv_receive != null)
            tv_receive.setText(GTCLang.getString("lan_w12"));
        if (tv_pop_1 != null)
            tv_pop_1.setText(GTCLang.getString("lan_w31"));
        if (tv_pop_2 != null)
            tv_pop_2.setText(GTCLang.getString("lan_w32"));
    }

    @Override
    protected void infoSuccess() {
        // May be called off the UI thread, so view updates are posted; the button is set back to
        // the claimed look.
        runOnUiThread(() -> {
            bt_receive.setText(GTCLang.getString("lan_c13"));
            bt_receive.setBackground(getResources().getDrawable(R.drawable.btn_bac4));
            String cippherexpire = SPUtil.getString("key.expire");
            String surplus = GTCKey.decryptParams(cippherexpire);
            GTCLang.getValWithLanguage(surplus);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the launcher instead of finishing, so this activity and its receiver stay
        // alive while a connection runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked country updates both labels. If connected, the running connection is dropped so
        // the next connect uses the new line, with the animation skipped when changestate is true.
        // A null result, such as backing out of the picker, changes nothing.
        if (requestCode == COUNTRYREQUESTCODE) {
            if (data != null) {
                String country = data.getStringExtra("country");
                tv_country.setText(GTCLang.getValWithLanguage(country));
                tv_start_name.setText(GTCLang.getValWithLanguage(country));
                boolean isConnect = SPUtil.getBoolean("key.vpnstate", false);
                if (isConnect) {
                    changestate = SPUtil.getBoolean("changestate", false);
                    if (!changestate) {
                        mDisconnectProgress = 100;
                        disconnectProgress(dotProgressView, tv_pro, rl_connect, tv_connect, tv_point, iv_anim, ic_connect_bac, sb_code);
                    }
                    Intent intent = new Intent();
                    intent.setAction("com.cyrovel.kuaifan.gl.action.disconnect");
                    sendBroadcast(intent);
                    connectAnimation.stop();
                }
            }
        } else {
            // Any other request code is the service start result. Anything but RESULT_OK undoes
            // everything beginAnimation did and returns clickState to 0 so the button accepts taps
            // again. It also cancels the pending rollback runnable. RESULT_OK continues with
            // serviceLoad.
            if (resultCode != RESULT_OK) {
                cancelStart();
                isCancelStart = true;
                tv_pro.setVisibility(View.GONE);
                connectAnimation.stop();
                ll_global.setClickable(true);
                ll_cn.setClickable(true);
                clickState = 0;
                iv_anim.setVisibility(View.INVISIBLE);
                tv_point.setVisibility(View.GONE);
                tv_connect.setText(GTCLang.getString("lan_c4"));
                ic_connect_bac.setVisibility(View.VISIBLE);
                ic_connect_bac.setBackgroundResource(R.drawable.connect_no_bac);
                dotProgressView.setProgress(0);
                rl_connect.setClickable(true);
                rl_connect.setBackgroundResource(R.drawable.accel_connect);
                handlerDisconnect.removeCallbacks(rollbackRunnable);
                return;
            }
            serviceLoad();
        }
    }

    @Override
    protected void setProfile() {
        // Starts the line check; the outcome arrives in pingCheckCallBack, possibly on another
        // thread.
        ILine.checkXianlu(pingCheckCallBack);
    }

    /**
     * On the UI thread. canuse 1 only shows an alert and leaves the connection unstarted.
     * Otherwise profile 1 is filled from the line and the stored credentials: multip repeats the
     * ip only for iptype 2, and a "cn" route, in any letter case, gets userOrder "100" while other
     * routes get "0". The static white list is set before prepareStartService so the service can
     * read it. A null line shows an error and stops a running connect progress.
     */
    private ILine.PingCheckCallBack pingCheckCallBack = new ILine.PingCheckCallBack() {
        @Override
        public void pingCheckDone(XianLu xianLu) {
            runOnUiThread(() -> {
                if (xianLu != null) {
                    if (xianLu.getCanuse() == 1) {
                        alertDialog.setTitle(GTCLang.getString("lan_a35"));
                        alertDialog.setMessage(GTCLang.getString("lan_a38"));
                        alertDialog.show();
                    } else {
                        Profile profile = GTCInit.getProfileManager().getProfile(1);
                        profile.host = xianLu.getIp();
                        profile.remotePort = xianLu.getPort();
                        profile.password = SPUtil.getString("key.password");
                        profile.uid = SPUtil.getString("key.userid");
                        if (xianLu.getIptype() == 2) {
                            profile.multip = xianLu.getIp();
                        } else {
                            profile.multip = "";
                        }
                        profile.route = routeName;
                        if (routeName.toLowerCase().equals("cn")) {
                            profile.userOrder = "100";
                        } else {
                            profile.userOrder = "0";
                        }
                        preferences.setProfile(profile);
                        AccelVpnService.WHITE_LIST = SPUtil.getString("key.whitelist");
                        prepareStartService();
                        changeSwitch(false);
                    }
                } else {
                    alertDialog.setTitle(GTCLang.getString("lan_b2"));
                    alertDialog.setMessage(GTCLang.getString("line_error"));
                    alertDialog.setBtn_cancel(null, "");
                    alertDialog.show();
                    if (connectRunnable != null) {
                        progressHandler.removeCallbacks(connectRunnable);
                        disconnect(dotProgressView, rl_connect, tv_point, tv_connect, iv_anim, ic_connect_bac, tv_pro, sb_code);
                    }
                }
            });
        }
    };

    /**
     * Builds a new full-height popup on each call and shows it at the top left. The window is
     * dimmed to 0.8 alpha while it is open, and the dismiss listener restores 1.0.
     */
    private void showMenu() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        View auxiliaryView = LayoutInflater.from(this).inflate(R.layout.home_left_layout, null);
        PopupWindow popWnd = new PopupWindow(auxiliaryView, ViewGroup.LayoutParams.WRAP_CONTENT, dm.heightPixels, true);
        popWnd.setTouchable(true);
        popWnd.setFocusable(true);
        popWnd.setClippingEnabled(false);
        popWnd.setAnimationStyle(R.style.AnimationleftFade);

        initPop(auxiliaryView, popWnd);

        popWnd.setBackgroundDrawable(new BitmapDrawable(getResources()));
        popWnd.setOutsideTouchable(true);
        if (popWnd.isShowing()) {
            popWnd.dismiss();
        } else {
            popWnd.showAtLocation(auxiliaryView, Gravity.TOP | Gravity.LEFT, 0, 0);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 0.8f;
        getWindow().setAttributes(params);
        popWnd.setOnDismissListener(() -> {
            WindowManager.LayoutParams params1 = getWindow().getAttributes();
            params1.alpha = 1.0f;
            getWindow().setAttributes(params1);
        });
    }

    /**
     * Wires the menu items each time the popup is built; every item dismisses the popup before
     * acting, and rl_12 is always hidden.
     */
    private void initPop(View view, PopupWindow popupWindow) {
        rl_2 = view.findViewById(R.id.rl_2);
        rl_4 = view.findViewById(R.id.rl_4);
        rl_6 = view.findViewById(R.id.rl_6);
        rl_7 = view.findViewById(R.id.rl_7);
        rl_8 = view.findViewById(R.id.rl_8);

        rl_12 = view.findViewById(R.id.rl_12);
        rl_12.setVisibility(View.GONE);
        rl_13 = view.findViewById(R.id.rl_13);

        int usertype = SPUtil.getInt("key.usertype", 0);

        rl_kefu = view.findViewById(R.id.rl_11);
        // Same kefu logic as iv_kefu in setupViews.
        rl_kefu.setOnClickListener(view1 -> {
            popupWindow.dismiss();
            String kefuUrl = Util.haveKefu();
            if (kefuUrl.equals("")) {
                mLoading.setMessage(GTCLang.getString("lan_w3"));
                mLoading.show();
                iSend.send("", "0", "1");
            } else {
                WebActivity.loadUrl(this, kefuUrl + "?lang=" + SPUtil.getString("key.lang", "CN"), GTCLang.getString("lan_w13"));
            }
        });


        rl_2.setOnClickListener(view1 -> {
            popupWindow.dismiss();

            Intent intent = new Intent();
            intent.setClass(this, ContainActivity.class);
            intent.putExtra("index", 0);
            startActivity(intent);
        });


        rl_4.setOnClickListener(view1 -> {
            popupWindow.dismiss();
            Intent intent = new Intent();
            intent.setClass(this, LangActivity.class);
            startActivity(intent);
        });

        // Clearing user data happens only after the second, confirming button.
        rl_6.setOnClickListener(view1 -> {
            popupWindow.dismiss();

            alertDialog.setTitle(GTCLang.getString("lan_a12"));
            alertDialog.setMessage(GTCLang.getString("lan_a30"));
            alertDialog.setBtn_cancel(view2 -> {
                alertDialog.dismiss();
            }, GTCLang.getString("lan_b3"));
            alertDialog.setBtn_ok(view2 -> {
                alertDialog.dismiss();
                CacheUtils.clearAppUserData();
            }, GTCLang.getString("lan_b4"));
            alertDialog.show();
        });

        // Logging out drops an active connection first, then sets the logout flag that onCreate
        // clears, resets the login state and finishes this screen after starting
        // QuitLoginActivity.
        rl_7.setOnClickListener(view1 -> {
            popupWindow.dismiss();
            boolean isConnect = SPUtil.getBoolean("key.vpnstate", false);
            if (isConnect) {
                mDisconnectProgress = 100;
                disconnectProgress(dotProgressView, tv_pro, rl_connect, tv_connect, tv_point, iv_anim, ic_connect_bac, sb_code);
                Intent intent = new Intent();
                intent.setAction("com.cyrovel.kuaifan.gl.action.disconnect");
                sendBroadcast(intent);
                connectAnimation.stop();
            }
            SPUtil.putBoolean("key.logout", true);
            GTCApplication.IS_LOGIN = false;
            startActivity(new Intent(this, QuitLoginActivity.class));
            finish();
        });

        rl_8.setOnClickListener(view1 -> {
            popupWindow.dismiss();
            startActivity(new Intent(this,NewAboutActivity.class));
        });



        // Opens the recharge records page for the stored user id in WebActivity.
        rl_13.setOnClickListener(view1 -> {
            popupWindow.dismiss();
            String uid = SPUtil.getString("key.userid");
            String urlRecharge = "http://records.example/jilu.php?uid=" + uid + "&lang=CN&type=2";
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("weburl", urlRecharge);
            intent.putExtra("webtitle", "充值记录");
            startActivity(intent);
        });


        tv_username = view.findViewById(R.id.tv_username);
        tv_left_expire = view.findViewById(R.id.tv_left_expire);
        String cippherexpire = SPUtil.getString("key.expire");
        String surplus = GTCKey.decryptParams(cippherexpire);
        // The remaining time is decrypted from key.expire and passed through the language table
        // before display.
        tv_left_expire.setText("VIP剩余时间：" + GTCLang.getValWithLanguage(surplus));
        tv_left2 = view.findViewById(R.id.tv_left2);
        tv_left4 = view.findViewById(R.id.tv_left4);
        tv_left6 = view.findViewById(R.id.tv_left6);
        tv_left7 = view.findViewById(R.id.tv_left7);
        tv_left8 = view.findViewById(R.id.tv_left8);
        tv_left11 = view.findViewById(R.id.tv_left11);
        tv_left12 = view.findViewById(R.id.tv_left12);

        tv_left2.setText(GTCLang.getString("lan_d2"));
        tv_left4.setText(GTCLang.getString("lan_d4"));
        tv_left6.setText(GTCLang.getString("lan_d6"));
        tv_left7.setText(GTCLang.getString("lan_w14"));
        tv_left8.setText(GTCLang.getString("lan_d8"));
        tv_left11.setText(GTCLang.getString("lan_w13"));
        tv_left12.setText(GTCLang.getString("lan_w41"));
        tv_username.setText(GTCLang.getString("lan_a21"));
        String username = SPUtil.getString("key.username");
        // For usertype 0 the stored name goes through the language table; any other type shows it
        // as stored.
        if (usertype == 0) {
            tv_username.setText(GTCLang.getValWithLanguage(username));
        } else {
            tv_username.setText(username);
        }
    }


    /**
     * 领取免费流量
     */
    final void receive() {
        // Sends the claim with the common JSON body; if no "getfree" URL model exists, the loading
        // dialog closes and nothing is sent.
        mLoading.setMessage(GTCLang.getString("recv_request"));
        mLoading.show();
        URLModel url = Util.getModel("getfree");
        if (url != null) {
            AsyncHttp http = new AsyncHttp(url, asyncHttpInterface);
            http.setParams(Util.baseJson().toString());
            http.exec();
        } else {
            mLoading.dismiss();
        }
    }

    /**
     * On success, key.receive becomes "1" only when isok is 1, but the toast and the IUser refresh
     * run for any parsed reply. A reply that is not JSON or has no isok field only closes the
     * loading dialog. Request and network errors close it too.
     */
    private AsyncHttp.AsyncHttpInterface asyncHttpInterface = new AsyncHttp.AsyncHttpInterface() {
        @Override
        public void requestSuccess(String result) {
            try {
                if (receiveWindow != null)
                    receiveWindow.dismiss();
                JSONObject object = new JSONObject(result);
                int isok = object.getInt("isok");
                if (isok == 1) {
                    SPUtil.putString("key.receive", "1");
                }
                T.showLong(HomeActivity.this, GTCLang.getString("lan_a22"));
                ScheduleFactory.createSchedule(new IUser(userCallBack));
            } catch (Exception e) {
                mLoading.dismiss();
            }
        }

        @Override
        public void requestError(String errorMessage) {
            mLoading.dismiss();
        }

        @Override
        public void netError() {
            mLoading.dismiss();
        }
    };

    private void showReceiveWindow() {
        if (receiveWindow != null && receiveWindow.isShowing()) return;
        View upView = LayoutInflater.from(this).inflate(R.layout.receive_pop, null);

        CommonUtil.measureWidthAndHeight(upView);
        receiveWindow = new CommonPopupWindow.Builder(this)
                .setView(R.layout.receive_pop)
                .setOutsideTouchable(false)
                .setWidthAndHeight(ViewGroup.LayoutParams.MATCH_PARENT, upView.getMeasuredHeight())
                .setBackGroundLevel(1f)
                .setAnimationStyle(R.style.AnimUp)
                .setViewOnclickListener(this)
                .create();

        mAdView.post(new Runnable() {
            @Override
            public void run() {
                int adviewH = mAdView.getHeight();
                int popH = upView.getMeasuredHeight();
                int screenH = getWindowManager().getDefaultDisplay().getHeight();
                int h = screenH - popH - adviewH;
                Log.e("SuperHomeActivity", "h" + h);
                receiveWindow.showAtLocation(mAdView, Gravity.NO_GRAVITY, 0, h);
            }
        });
    }

    /**
     * A disconnect stops the service only when key.vpnstate is true. A connect needs the bound
     * service, bgService, to be present, otherwise it is ignored. The select country action opens
     * the picker with the same request code as the buttons.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrovel.kuaifan.gl.action.disconnect".equals(action)) {
                boolean connect = SPUtil.getBoolean("key.vpnstate", false);
                if (connect) {
                    serviceStop();
                }
            } else if ("com.cyrovel.kuaifan.gl.action.connect".equals(action)) {
                if (null != bgService) {
                    setProfile();
                }
            } else if ("com.cyrovel.kuaifan.gl.activity.selectcountry".equals(action)) {
                Intent selectIntent = new Intent();
                selectIntent.setClass(HomeActivity.this, SelectorCountryActivity.class);
                startActivityForResult(selectIntent, COUNTRYREQUESTCODE);
            }
        }
    };


    /**
     * A successful send with a message opens the chat screen with its chat id and agent name; a
     * failed send closes the loading dialog on the UI thread and shows a toast.
     */
    private SendCallBack sendCallBack = new SendCallBack() {
        @Override
        public void sendSuccess(IMessage messageModel) {
            mLoading.dismiss();
            if (messageModel != null) {
                Intent intent = new Intent();
                intent.setClass(HomeActivity.this, CSCenterActivity.class);
                intent.putExtra("chartid", messageModel.getChartId());
                intent.putExtra("kfname", messageModel.getKfName());
                startActivity(intent);
            }
        }

        @Override
        public void sendFailed(IMessage messageModel) {

            runOnUiThread(() -> {
                mLoading.dismiss();
                T.showShort(HomeActivity.this, GTCLang.getString("lan_w4"));
            });

        }
    };

    @Override
    public void getChildView(View view, int layoutResId) {
        if (layoutResId == R.layout.receive_pop) {
            tv_pop_1 = view.findViewById(R.id.tv_pop_1);
            tv_pop_2 = view.findViewById(R.id.tv_pop_2);
            tv_receive = view.findViewById(R.id.tv_receive);
            ImageView iv_close = view.findViewById(R.id.iv_close);
            tv_pop_1.setText(GTCLang.getString("lan_w31"));
            tv_pop_2.setText(GTCLang.getString("lan_w32"));
            tv_receive.setText(GTCLang.getString("lan_w12"));
            tv_receive.setOnClickListener(view1 -> {
                if (SPUtil.getString("key.advindexfree").equals("1") && gameOverRewardedAd != null) {
                    gameOverRewardedAd.show(HomeActivity.this, new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            Log.e("SuperHomeActivity", "onRewardedAdOpened: ");
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            Log.e("SuperHomeActivity", "onRewardedAdClosed: ");
                            String id = SPUtil.getString("key.adv_index_free_param");
                            gameOverRewardedAd = createAndLoadRewardedAd(id);
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem reward) {
                            super.onUserEarnedReward(reward);
                            Log.e("SuperHomeActivity", "onUserEarnedReward: ");
                            receive();
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int errorCode) {
                            Log.e("SuperHomeActivity", "onRewardedAdFailedToShow: " + errorCode);
                            receive();
                        }
                    });
                } else {
                    receive();
                }
            });
            iv_close.setOnClickListener(view1 -> {
                if (receiveWindow != null) {
                    receiveWindow.dismiss();
                }
            });
        }
    }

    /**
     * Touch coordinates saved on ACTION_DOWN and compared on ACTION_UP to detect a swipe.
     */
    float x1 = 0;
    float x2 = 0;
    float y1 = 0;
    float y2 = 0;

    /**
     * Opens the menu on a rightward swipe longer than 50 px that moves more across than down. For
     * a down at (10,100) and an up at (80,120), xd is 70 and yd is 20, so the menu opens; leftward
     * swipes never do. The event still reaches the base handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            x1 = event.getX();
            y1 = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            x2 = event.getX();
            y2 = event.getY();
            float xd = x2 - x1;
            float yd = y2 - y1;
            if (xd > yd && (x2 - x1) > 50) {
                showMenu();
            }
        }
        return super.onTouchEvent(event);
    }

}
