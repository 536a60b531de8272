/*
 * Loads purchasable packs from a server, lets the user pick one, and pays for it through in-app
 * billing with server verification. initViews builds the views, requests the pack list and starts
 * billing setup. packCallBack splits the list into grid packs and hot packs and sets the initial
 * choice. pay() creates a server order, and its order id rides through the purchase flow as the
 * developer payload. A successful purchase is saved locally, then consumed, then verified through
 * verifyOrder. choicePack, orderId and mHelper are shared by all these steps, and any pending
 * purchase found by an inventory query goes through the same consume-and-verify path.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.adapter.PackAdapter;
import com.cyrovel.kuaifan.gl.http.AsyncHttp;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.pack.IPack;
import com.cyrovel.kuaifan.gl.http.pack.PackCallBack;
import com.cyrovel.kuaifan.gl.impl.ChoicePackInterface;
import com.cyrovel.kuaifan.gl.impl.ForbidMoreClickListener;
import com.cyrovel.kuaifan.gl.model.Pack;
import com.cyrovel.kuaifan.gl.model.URLModel;
import com.cyrovel.kuaifan.gl.pay.utils.IabBroadcastReceiver;
import com.cyrovel.kuaifan.gl.pay.utils.IabHelper;
import com.cyrovel.kuaifan.gl.pay.utils.IabResult;
import com.cyrovel.kuaifan.gl.pay.utils.Inventory;
import com.cyrovel.kuaifan.gl.pay.utils.Purchase;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.Util;
import com.cyrovel.kuaifan.gl.vpn.database.DBHelper;
import com.cyrovel.kuaifan.gl.vpn.database.OrderManager;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;
import com.cyrovel.kuaifan.gl.widget.MyGridView;
import com.cyrovel.kuaifan.gl.widget.statusbar.StatusBarCompat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the pay button and the top pack item, and receives purchase-update broadcasts;
 * choicePack and TAG are not declared here, so they come from IPackFragment.
 */
public class PackFragment extends IPackFragment implements View.OnClickListener, IabBroadcastReceiver.IabBroadcastListener {

    private MyGridView gv_pack;
    private Button btn_pay;
    private Resources resources;                //资源对象
    private PackAdapter adapter;
    /**
     * Packs whose "hot" value is "0"; the adapter receives this same list, so changes to it show
     * in the grid after notifyDataSetChanged.
     */
    private List<Pack> packData;
    /**
     * Packs with any other "hot" value; only the first one is ever shown, in the top item.
     */
    private List<Pack> packHotData;
    private AlertView alertView;//普通对话框
    private Loading mLoading;

    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;

    private LinearLayout ll_top;
    private LinearLayout ll_bottom;
    private LinearLayout ll_loaderror;
    private TextView tv_error;                  //加载错误信息显示
    private TextView tv_reload;                 //重新加载

    private TextView pay_total;
    private TextView tv_paymoney;               //支付金额

    private ImageView iv_chack; //选择的券包
    private RelativeLayout rl_item_pack; //顶部券包
    private TextView tv_top;//顶部券包名称
    private TextView tv_right;//顶部券包提示信息
    private TextView tv_tip;//顶部券包金额
    private TextView tv_save;
    private TextView pay_tip;

    /**
     * 广告
     */
    private AdView adView;
    private RelativeLayout rl_adView;

    /**
     * Set from the addorder response, then used as the purchase payload and as the key of the
     * locally saved order.
     */
    private String orderId;               //生成的订单id
    private OrderManager orderDao;
    /**
     * Receives the pack list request started by getPack and fills both pack lists from the JSON
     * result.
     */
    private PackCallBack packCallBack = new PackCallBack() {
        @Override
        public void packResult(boolean result, String... resultInfo) {
            // All the work is posted to the UI thread because the callback touches views and the
            // adapter.
            getActivity().runOnUiThread(() -> {
                if (result) {
                    try {
                        ll_bottom.setVisibility(View.VISIBLE);
                        ll_top.setVisibility(View.VISIBLE);
                        ll_loaderror.setVisibility(View.GONE);
                        // resultInfo[0] must be a JSON object with a "list" array; any missing key
                        // or wrong type in an entry throws JSONException and sends control to the
                        // error layout below.
                        JSONObject object = new JSONObject(resultInfo[0]);
                        JSONArray array = object.getJSONArray("list");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            Pack pack = new Pack();
                            pack.setPackId(jsonObject.getString("packageid"));
                            pack.setPackMoney(jsonObject.getString("money"));
                            pack.setPackTime(jsonObject.getString("time"));
                            pack.setPackName(jsonObject.getString("name"));

                            pack.setContent(jsonObject.getString("content"));

                            pack.setMoney_usd(jsonObject.getString("money_usd"));
                            pack.setSave(jsonObject.getInt("save"));
                            pack.setSelect(false);
                            String hot = jsonObject.getString("hot");
                            pack.setHot(hot);

                            pack.setMoney_thb(jsonObject.getString("money_thb"));
                            pack.setBizhong(jsonObject.getString("bizhong"));

                            // Only the exact string "0" puts a pack in the grid; "1" or any other
                            // value makes it a hot pack.
                            if(hot.equals("0")){
                                packData.add(pack);
                            }else {
                                packHotData.add(pack);
                            }
                        }
                        // Querying inventory lets mGotInventoryListener consume and verify a
                        // purchase that was paid but never consumed.
                        if (mHelper != null){
                            try {
                                //查询app设置里面的商品列表
                                mHelper.queryInventoryAsync(mGotInventoryListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                complain("Error querying inventory.",true);
                            }
                        }
                        // The grid shows the server's order reversed, e.g. entries A, B, C from
                        // the server appear as C, B, A.
                        Collections.reverse(packData);
                        adapter.setData(packData);
                        /**
                         *如果服务端推荐了充值项，则pack不要选中状态，用顶部的充值项界面显示
                         *如果没有推荐充值项：则默认排序第一个的充值项，要进行选中效果
                         */
                        btn_pay.setVisibility(View.VISIBLE);
                        // With a hot pack, its first entry becomes choicePack and the top item is
                        // highlighted while no grid pack is selected; without one, choicePack(0)
                        // selects the first grid pack, and if the grid is empty too, choicePack
                        // stays unset and the pay button shows a prompt.
                        if(packHotData.size()>0){
                            rl_item_pack.setVisibility(View.VISIBLE);
                            setTopItemPackUi(true);
                            choicePack = packHotData.get(0);
                            tv_top.setText(GTCLang.getValWithLanguage(packHotData.get(0).getPackName()));
                            tv_right.setText(GTCLang.getValWithLanguage(packHotData.get(0).getContent()));
                            tv_tip.setText("有效期"+packHotData.get(0).getPackTime()+"天,$"+packHotData.get(0).getMoney_usd());
                            tv_tip.setBackground(getContext().getResources().getDrawable(R.drawable.shape_pack));
                            // A bizhong value of "1" shows the USD price with "$"; any other value
                            // shows money_thb with "฿".
                            if(choicePack.getBizhong().equals("1")){
                                tv_paymoney.setText("$"+choicePack.getMoney_usd());
                                btn_pay.setText("支付"+" $"+choicePack.getMoney_usd());
                            }else{
                                tv_paymoney.setText("฿"+choicePack.getMoney_thb());
                                btn_pay.setText("支付"+" ฿"+choicePack.getMoney_thb());
                            }
                            tv_save.setText("折扣：节省"+choicePack.getSave()+"%");
                            pay_total.setText(GTCLang.getValWithLanguage(choicePack.getPackName()));
                        }else {
                            rl_item_pack.setVisibility(View.GONE);
                            if (packData.size() > 0){
                                packInterface.choicePack(0);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse failure hides the content and shows the error layout; tv_error
                        // keeps whatever text it already had.
                        ll_bottom.setVisibility(View.GONE);
                        ll_top.setVisibility(View.GONE);
                        ll_loaderror.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                } else {
                    // Request failure shows the error layout with a reload option, plus a message.
                    ll_loaderror.setVisibility(View.VISIBLE);
                    tv_error.setText(GTCLang.getString("pack_load_failed"));
                    com.cyrovel.kuaifan.gl.utils.T.showLong(getContext(),GTCLang.getString("pack_load_failed"));
                }
                // Reached on success, parse failure and request failure, so the loading dialog
                // never stays up after the list request.
                mLoading.dismiss();
            });

        }
    };

    /**
     * Called by the adapter when a grid pack is tapped and by packCallBack with 0; position
     * indexes packData, so it must be below its size.
     */
    private ChoicePackInterface packInterface = new ChoicePackInterface() {
        @Override
        public void choicePack(int position) {
            choicePack = packData.get(position);
            // Picking a grid pack removes the highlight from the top item, so only one pack looks
            // chosen.
            setTopItemPackUi(false);
            if(choicePack.getBizhong().equals("1")){
                btn_pay.setText("支付"+" $"+choicePack.getMoney_usd());
                tv_paymoney.setText("$"+choicePack.getMoney_usd());
            }else{
                tv_paymoney.setText("฿"+choicePack.getMoney_thb());
                btn_pay.setText("支付"+" ฿"+choicePack.getMoney_thb());
            }
            tv_save.setText("折扣：节省"+choicePack.getSave()+"%");
            pay_total.setText(GTCLang.getValWithLanguage(choicePack.getPackName()));
            // Exactly one grid pack ends up selected, e.g. position 2 of 4 gives flags false,
            // false, true, false.
            for (int i = 0; i < packData.size(); i++) {
                if (i == position) {
                    packData.get(i).setSelect(true);
                } else {
                    packData.get(i).setSelect(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Sets the status bar color and layout id before the superclass builds the view.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        StatusBarCompat.setStatusBarColor(getActivity(), getResources().getColor(R.color.txt_white),true);
        setLayoutId(R.layout.fragment_pack);

        // The receiver listens for the purchase-updated action and calls receivedBroadcast;
        // onDestroy unregisters it.
        mBroadcastReceiver = new IabBroadcastReceiver(this);
        IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        getActivity().registerReceiver(mBroadcastReceiver, broadcastFilter);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Null until initIabHelper runs and again after onDestroy.
     */
    public IabHelper getIabHelper() {
        return mHelper;
    }

    /**
     * Order matters here: rl_adView is found before initAd adds the banner to it, packData, the
     * adapter and mLoading exist before getPack because the callback and getPack use them, and
     * resources is set before initIabHelper reads the key from it.
     */
    @Override
    protected void initViews(View rootView) {
        rl_adView = (RelativeLayout)rootView.findViewById(R.id.rl_adView);
        initAd();
        orderDao = new OrderManager(new DBHelper(getContext()));
        tv_save = rootView.findViewById(R.id.tv_save);
        rl_item_pack = rootView.findViewById(R.id.rl_item_pack);
        rl_item_pack.setOnClickListener(this);
        iv_chack = rootView.findViewById(R.id.iv_chack);
        tv_top = rootView.findViewById(R.id.tv_top);
        tv_right = rootView.findViewById(R.id.tv_right);
        tv_tip = rootView.findViewById(R.id.tv_tip);
        //返回
        TextView tv_back = (TextView) rootView.findViewById(R.id.tv_back);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        TextView tv_title = (TextView) rootView.findViewById(R.id.tv_title);
        tv_title.setText(GTCLang.getString("lan_d3"));
        // Tapping the title opens a web page whose URL is the paylist model URL plus query values,
        // e.g. lang CN and uid 42 give "?lang=CN&uid=42&type=2&android_type=1"; lang defaults to
        // "CN".
        tv_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lang = SPUtil.getString("key.lang","CN");
                String uid = SPUtil.getString("key.userid");
                URLModel model = Util.getModel("paylist");
                if (model != null) {
                    Intent intent = new Intent();
                    intent.putExtra("webtitle", GTCLang.getString("lan_a10"));
                    intent.putExtra("weburl", model.getUrl() + "?lang=" + lang + "&uid=" + uid + "&type=2&android_type=1");
                    intent.setClass(getActivity(), WebActivity.class);
                    startActivity(intent);

                } else {
                    com.cyrovel.kuaifan.gl.utils.T.showShort(getActivity(),GTCLang.getString("url_empty"));
                }
            }
        });

        ll_top = (LinearLayout) rootView.findViewById(R.id.ll_top);
        ll_bottom = (LinearLayout) rootView.findViewById(R.id.ll_bottom);

        ll_loaderror = (LinearLayout) rootView.findViewById(R.id.load_failed);
        tv_error = (TextView) ll_loaderror.findViewById(R.id.tv_error);

        tv_reload = (TextView) ll_loaderror.findViewById(R.id.tv_reload);
        tv_reload.setText(GTCLang.getString("lan_a28"));
        // Re-runs the pack list request after a load error.
        tv_reload.setOnClickListener(new ForbidMoreClickListener() {
            @Override
            protected void forbidMoreClick(View v) {
                getPack();
            }
        });

        pay_tip = rootView.findViewById(R.id.pay_tip);
        pay_tip.setText(GTCLang.getString("lan_w50"));

        pay_total = rootView.findViewById(R.id.pay_total);
        tv_paymoney = rootView.findViewById(R.id.tv_paymoney);//支付

        alertView = new AlertView(getContext());
        alertView.setCancelable(false);
        mLoading = new Loading(getContext());
        mLoading.setCancelable(false);

        gv_pack = (MyGridView) rootView.findViewById(R.id.gv_pack);
        btn_pay= (Button) rootView.findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(this);

        packData = new ArrayList<>();
        packHotData = new ArrayList<>();
        adapter = new PackAdapter(getContext(), packData, packInterface);
        gv_pack.setAdapter(adapter);

        resources = getResources();
        //获取券包列表
        getPack();
        initIabHelper();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(adView != null)adView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(adView != null)adView.pause();
    }

    /**
     * Builds a centered banner from the stored ad unit id and loads it every time; the container
     * is hidden only when the stored show flag is exactly "0".
     */
    private void initAd(){
        String advPackId = SPUtil.getString("key.adv_buy_bottom_param");
        String advPackShow = SPUtil.getString("key.advbuybottom");
        adView = new AdView(getActivity());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(advPackId);
        AdRequest adRequest  = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT );
        params.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        rl_adView.addView(adView, params);

        if(advPackShow.equals("0")){
            rl_adView.setVisibility(View.GONE);
        }else {
            rl_adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 打开支付
     */
    private void initIabHelper() {
        String base64EncodedPublicKey = resources.getString(R.string.googlePublicKey);
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        mHelper.startSetup(result -> {
            if (!result.isSuccess()) {
                complain(GTCLang.getString("pay_notsupport"), false);
                return;
            }
            if (mHelper == null) return;
        });
    }

    /**
     * 获取券包列表
     */
    private void getPack() {
        mLoading.setMessage(GTCLang.getString("lan_b17"));
        mLoading.show();
        IPack iPack = new IPack("google", packCallBack);
        ScheduleFactory.createSchedule(iPack);
    }

    @Override
    public void onClick(View v) {
        // The pay button needs a chosen pack, else it shows a prompt and does nothing.
        switch (v.getId()) {
            case R.id.btn_pay:
                if (choicePack == null) {
                    com.cyrovel.kuaifan.gl.utils.T.showLong(getContext(),GTCLang.getString("lan_a102"));
                    return;
                }
                pay();
                break;
            // Tapping the top item reselects the first hot pack and clears every grid flag, so the
            // top item is the only highlighted choice.
            case R.id.rl_item_pack:
                if(packHotData.size()>0){
                    choicePack = packHotData.get(0);
                    setTopItemPackUi(true);
                    if(choicePack.getBizhong().equals("1")){
                        tv_paymoney.setText("$"+choicePack.getMoney_usd());
                        btn_pay.setText("支付"+" $"+choicePack.getMoney_usd());
                    }else{
                        tv_paymoney.setText("฿"+choicePack.getMoney_thb());
                        btn_pay.setText("支付"+" ฿"+choicePack.getMoney_thb());
                    }
                    tv_save.setText("折扣：节省"+choicePack.getSave()+"%");
                    pay_total.setText(GTCLang.getValWithLanguage(choicePack.getPackName()));
                }
                for (int i = 0; i < packData.size(); i++) {
                    packData.get(i).setSelect(false);
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDestroy() {
        if(adView != null)adView.destroy();
        //防止窗口泄漏
        if (alertView != null && alertView.isShowing()) {
            alertView.dismiss();
        }
        if (mBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        }

        // very important:
        if (mHelper != null) {
            // Nulling mHelper makes the purchase and inventory listeners return early if they fire
            // after the fragment is gone.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }

        super.onDestroy();
    }

    /**
     * true gives the top item its selected look (select05 icon, list_pack_select background);
     * false gives the unselected look used when a grid pack is chosen.
     */
    public void setTopItemPackUi(boolean topSelect){
        if(topSelect){
            tv_tip.setBackground(getContext().getResources().getDrawable(R.drawable.shape_pack));
            iv_chack.setImageResource(R.mipmap.select05);
            rl_item_pack.setBackground(getActivity().getResources().getDrawable(R.drawable.list_pack_select));
        }else {
            tv_tip.setBackground(getContext().getResources().getDrawable(R.drawable.shape_pack_select));
            iv_chack.setImageResource(R.mipmap.select04);
            rl_item_pack.setBackground(getActivity().getResources().getDrawable(R.drawable.list_pack_no));
        }
    }

    /**
     * 生成订单信息，去google支付
     */
    public void pay() {
        mLoading.setMessage(GTCLang.getString("lan_a107"));
        mLoading.show();

        URLModel urlModel = Util.getModel("addorder");
        // With no addorder URL the same failure dialog as a server error is shown.
        if (urlModel == null) {
            httpInterface.requestError(GTCLang.getString("url_empty"));
        } else {
            AsyncHttp asyncHttp = new AsyncHttp(urlModel, httpInterface);
            try {
                JSONObject jsonObject = Util.baseJson();
                // The body is the base JSON plus paytype "12", the pack id and the pack name in
                // the current language.
                jsonObject.put("paytype", "12");
                jsonObject.put("packageid", choicePack.getPackId());
                jsonObject.put("packagename", GTCLang.getValWithLanguage(choicePack.getPackName()));
                asyncHttp.setParams(jsonObject.toString());
                asyncHttp.exec();
            } catch (JSONException e) {
                createOrderFailed();
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建订单并发起google支付
     */
    private AsyncHttp.AsyncHttpInterface httpInterface = new AsyncHttp.AsyncHttpInterface() {
        @Override
        public void requestSuccess(String result) {
            try {
                JSONObject object = new JSONObject(result);
                // A reply without "ordersid" throws JSONException and leads to createOrderFailed.
                orderId = object.getString("ordersid");
                try {
                    mLoading.dismiss();
                    // flagEndAsync clears the helper's in-progress flag so the purchase launch is
                    // not refused because an earlier async call is still marked as running.
                    if (mHelper != null) mHelper.flagEndAsync();
                    // The order id is passed as the developer payload, so verifyOrder can read it
                    // back from the purchase; the pack id is used as the product id, with request
                    // code 10001.
                    mHelper.launchPurchaseFlow(getActivity(), choicePack.getPackId(), 10001, mPurchaseFinishedListener, orderId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),GTCLang.getString("cannot_pay"),Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                createOrderFailed();
            }
        }

        @Override
        public void requestError(String message) {
            createOrderFailed();
        }

        @Override
        public void netError() {
            mLoading.dismiss();
        }
    };

    /**
     * 创建订单失败
     */
    private void createOrderFailed() {
        mLoading.dismiss();
        alertView.setBtn_cancel(null,"");
        alertView.setBtn_ok(v -> alertView.dismiss(),GTCLang.getString("lan_a34"));
        alertView.setTitle(GTCLang.getString("lan_a107"));
        alertView.setMessage(GTCLang.getString("lan_a108"));
        alertView.show();
    }

    /**
     * 处理 google 支付返回
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) return;
            if (result.isFailure()) {
                return;
            }
            //保存到本地
            saveOrder(purchase);
            mLoading.setMessage(GTCLang.getString("lan_a110"));
            mLoading.show();
            // Only a purchase whose product id matches the current choicePack is consumed; another
            // product is saved but left unconsumed.
            if (purchase.getSku().equals(choicePack.getPackId())) {
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    mLoading.dismiss();
                }
            }
        }
    };

    /**
     * 消费订单完成监听
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            //验证订单
            verifyOrder(purchase);
            if (mHelper == null) return;
        }
    };

    /**
     * On a successful query, walks packData in order and consumes the first pack that has an owned
     * purchase, then stops, so one pending purchase is handled per query; hot packs are not
     * checked, and a failed query is ignored.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            if (result.isFailure()) {
                // handle error here
            } else {
                if (packData.size() > 0) {
                    for (Pack pack : packData) {
                        if (inventory.getPurchase(pack.getPackId()) != null) {
                            try {
                                mHelper.consumeAsync(inventory.getPurchase(pack.getPackId()), mConsumeFinishedListener);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                complain("Another async operation in progress.", false);
                            }
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * 验证订单
     *
     * @param purchase 从google获取的信息
     */
    public void verifyOrder(Purchase purchase) {
        try {
            // The dialog may already be showing from the purchase listener, so it is shown only
            // when needed.
            if (!mLoading.isShowing()) {
                mLoading.setMessage(GTCLang.getString("lan_a110"));
                mLoading.show();
            }

            URLModel model = Util.getModel("checkGoogle");
            if (model == null) {
                return;
            }
            // The timeout is set on this model before the request is built.
            model.setTimeout(50);
            JSONObject jsonObject = Util.baseJson();
            // ordersid comes from the purchase payload, which is the order id passed at launch, so
            // purchases found by an inventory query carry their own order id too.
            jsonObject.put("ordersid", purchase.getDeveloperPayload());
            jsonObject.put("paymentid", purchase.getOriginalJson());    //发送原始保存结果
            jsonObject.put("paytype", "12");

            //开始验证
            AsyncHttp asyncHttp = new AsyncHttp(model, verifyInterface);
            asyncHttp.setParams(jsonObject.toString());
            asyncHttp.exec();

        } catch (Exception e) {
            // Any failure here is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Handles the verification reply on the UI thread.
     */
    private AsyncHttp.AsyncHttpInterface verifyInterface = new AsyncHttp.AsyncHttpInterface() {
        @Override
        public void requestSuccess(String result) {
            getActivity().runOnUiThread(() -> {
                mLoading.dismiss();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");
                    // Status 200 removes the local order record and opens the success screen; any
                    // other status shows a dialog whose OK opens the failure screen.
                    if (status == 200) {
                        // The check skips deletion when orderId was never set in this session,
                        // e.g. when the purchase came from an inventory query.
                        if (!TextUtils.isEmpty(orderId)) orderDao.deleteOrder(orderId);

                        Intent intent = new Intent();
                        intent.setClass(getContext(), PaySuccessActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        complain(GTCLang.getString("validate_order_failed"), true);
                    }
                } catch (JSONException e) {
                    // A reply that is not valid JSON shows a dialog but stays on this page.
                    complain(GTCLang.getString("validate_order_failed"),false);
                    e.printStackTrace();
                }
            });
        }

        @Override
        public void requestError(String message) {
            // On request or network failure only the dialog is closed, and the locally saved order
            // is kept.
            mLoading.dismiss();
        }

        @Override
        public void netError() {
            mLoading.dismiss();
        }
    };

    /**
     * Saves the purchase JSON under orderId; verifyInterface deletes the record once the server
     * confirms.
     */
    private void saveOrder(Purchase purchase) {
        orderDao.createOrder("12", "google", "kuaifan", purchase.getOriginalJson(), "checkinfo", orderId);
    }

    /**
     * Shows a dialog with only an OK button; with finishPage true, OK opens PayFailActivity for a
     * result (request code 10002) with the current pack's id, name, price and time, so choicePack
     * must be set then.
     */
    private void complain(String message, boolean finishPage) {
        alertView.setBtn_cancel(null,"");
        alertView.setBtn_ok(v -> {
            alertView.dismiss();
            if(finishPage) {
                Intent intent = new Intent();
                intent.setClass(getContext(), PayFailActivity.class);
                intent.putExtra("packid",choicePack.getPackId());
                intent.putExtra("packname",GTCLang.getString(choicePack.getPackName()));
                intent.putExtra("packprice",choicePack.getPackMoney());
                intent.putExtra("packtime",choicePack.getPackTime());
                startActivityForResult(intent,10002);
            }
        },GTCLang.getString("lan_a34"));
        alertView.setTitle(GTCLang.getString("lan_b2"));
        alertView.setMessage(message);
        alertView.show();
    }

    @Override
    public void receivedBroadcast() {
        try {
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
        }
    }

}
