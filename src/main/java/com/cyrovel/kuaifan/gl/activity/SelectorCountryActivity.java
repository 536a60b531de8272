/*
 * Lists the selectable lines parsed from a JSON string and, when a line was saved earlier,
 * measures its latency in the background to pick a signal icon. onCreate builds the views first
 * and then fills the list, because initData needs the ListView that initView looks up. initPing
 * runs on a worker thread and calls the system ping once for each host of the saved line list. It
 * hands the best result to handler, which swaps the icon on the main thread and stops the loading
 * animation. Tapping a row stores that line's id, name, host list and sort in shared preferences,
 * returns the name as a result and closes the screen, after a confirmation dialog when the VPN is
 * marked as running.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.adapter.CountryAdapter;
import com.cyrovel.kuaifan.gl.http.xianlu.ILine;
import com.cyrovel.kuaifan.gl.model.CountryModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.widget.AlertView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectorCountryActivity extends BaseActivity {

    public static final String TAG = "SelectorCountryActivity";
    private CountryAdapter adapter;
    private ArrayList<CountryModel.ContentBeanX> arrayList;
    /**
     * Passed to setResult as the result code, so 199 is the result code the caller receives.
     */
    private int COUNTRYREQUESTCODE = 199;
    private ImageView iv_right;
    private AlertView mAlertView;
    private Animation mAnim;

    /**
     * index counts the hosts handled so far and total is the host count; both are written by the
     * ping thread, and the result is posted when they become equal.
     */
    public int index;
    public int total;
    private ListView lv_country;


    /**
     * Created with the no-argument constructor while the activity is being built, so it is bound
     * to the main thread's looper and may touch views for messages sent from the ping thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj carries the boxed smallest latency in ms. A value of -1 means no host was
            // measured: the loading icon is set again and the spinning animation keeps running.
            // Otherwise a value of 150 or less gives ic_wifi_1, a value above 150 and below 250
            // gives ic_wifi_2, and 250 or more gives ic_wifi_3; for example, 180.5 falls into the
            // second band.
            if (msg.what == 1) {
                float ping = (Float) msg.obj;
                if (ping == -1) {
                    iv_right.setImageResource(R.drawable.ic_country_load);
                } else if (ping <= 150 && ping != -1) {
                    iv_right.setImageResource(R.drawable.ic_wifi_1);
                    iv_right.clearAnimation();
                    mAnim.cancel();
                } else if (ping > 150 && ping < 250) {
                    iv_right.setImageResource(R.drawable.ic_wifi_2);
                    mAnim.cancel();
                    iv_right.clearAnimation();
                } else if (ping >= 250) {
                    iv_right.setImageResource(R.drawable.ic_wifi_3);
                    mAnim.cancel();
                    iv_right.clearAnimation();
                }
            }
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        // The line catalogue arrives as one JSON string holding a "content" array, which initData
        // parses below.
        String linesJson = ILine.getXianluTxt();
        mAlertView = new AlertView(this);
        // The dialog is not cancelable, so the confirmation shown before switching lines while the
        // VPN is on can only be left through its two buttons.
        mAlertView.setCancelable(false);

        initView();
        initData(linesJson);
    }


    @Override
    protected void changeLanguageEvent() {

    }


    private void initView() {
        iv_right = findViewById(R.id.iv_right);
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        // An empty saved name means no line has been chosen yet: a fixed prompt and an arrow icon
        // are shown, no ping is started, and mAnim stays null.
        String country = SPUtil.getString("key.countryname", "");
        TextView tv_country_name = findViewById(R.id.tv_country_name);
        if (country.isEmpty()) {
            tv_country_name.setText("请选择线路");
            iv_right.setImageResource(R.mipmap.arrow_fb);
        } else {
            tv_country_name.setText(GTCLang.getValWithLanguage(country));
            iv_right.setImageResource(R.drawable.ic_country_load);
            mAnim = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
            mAnim.setInterpolator(new LinearInterpolator());
            iv_right.startAnimation(mAnim);
            // Each ping can block for several seconds, so the work runs off the main thread and
            // its result comes back through handler.
            new Thread(() -> {
                String xianlu = SPUtil.getString("key.lineList");
                initPing(xianlu);
            }).start();
        }

        lv_country = findViewById(R.id.lv_country);

        // While the VPN is marked as running, the same save-and-return steps run only after the
        // user confirms in the dialog; otherwise they run at once. The position indexes arrayList
        // directly, which matches the rows because the adapter was built from that same list.
        lv_country.setOnItemClickListener((parent, view, position, id) -> {
            if (SPUtil.getBoolean("key.vpnstate", false)) {
                mAlertView.setTitle(GTCLang.getString("lan_d18"));
                mAlertView.setMessage(GTCLang.getString("lan_d19"));
                mAlertView.setBtn_cancel(view1 -> mAlertView.dismiss(), GTCLang.getString("lan_b3"));
                mAlertView.setBtn_ok(view1 -> {
                    mAlertView.dismiss();
                    adapter.setCheckBac(position);
                    SPUtil.putString("key.xianluid", arrayList.get(position).getId());
                    SPUtil.putString("key.countryname", arrayList.get(position).getName());
                    SPUtil.putString("key.lineList", arrayList.get(position).getList());
                    SPUtil.putInt("key.sort", arrayList.get(position).getSort());
                    Intent intent = new Intent();
                    intent.putExtra("country", arrayList.get(position).getName());
                    setResult(COUNTRYREQUESTCODE, intent);
                    finish();
                }, GTCLang.getString("lan_b4"));
                mAlertView.show();
            } else {
                adapter.setCheckBac(position);
                SPUtil.putString("key.xianluid", arrayList.get(position).getId());
                SPUtil.putString("key.countryname", arrayList.get(position).getName());
                SPUtil.putString("key.lineList", arrayList.get(position).getList());
                SPUtil.putInt("key.sort", arrayList.get(position).getSort());
                Intent intent = new Intent();
                intent.putExtra("country", arrayList.get(position).getName());
                setResult(COUNTRYREQUESTCODE, intent);
                finish();
            }
        });
    }

    private void initData(String linesJson) {
        // Each element of "content" needs id, name, content, sort (an int) and list. A missing or
        // mistyped field throws JSONException, which ends the loop: entries parsed before it are
        // kept and the rest are dropped. If the whole string is malformed, the list stays empty.
        arrayList = new ArrayList<CountryModel.ContentBeanX>();

        try {
            JSONObject jsonObject = new JSONObject(linesJson);
            JSONArray content = jsonObject.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                CountryModel.ContentBeanX contentBeanX = new CountryModel.ContentBeanX();
                JSONObject lineJson = content.getJSONObject(i);
                contentBeanX.setId(lineJson.getString("id"));
                contentBeanX.setName(lineJson.getString("name"));
                contentBeanX.setContent(lineJson.getString("content"));
                contentBeanX.setSort(lineJson.getInt("sort"));
                contentBeanX.setList(lineJson.getString("list"));
                arrayList.add(contentBeanX);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The adapter is set even when the list is empty, so the screen still shows an empty list.
        adapter = new CountryAdapter(arrayList, this);
        lv_country.setAdapter(adapter);
        adapter.SetPing();
    }


    /**
     * Pings every entry of the saved line list and posts the smallest latency once all entries are
     * counted; an entry that cannot be measured counts without a latency.
     */
    public void initPing(String list) {
        try {
            // list is the host array saved under key.lineList. An empty array posts nothing, so
            // the icon stays in its loading state, and a malformed array is caught below with the
            // same outcome.
            JSONArray listArray = new JSONArray(list);
            if (listArray.length() > 0) {
                // The value -1 marks that no latency has been recorded yet, and it is also what
                // gets posted when none could be measured.
                float ping  = -1;
                index = 0;
                total = listArray.length();
                for (int i = 0; i < listArray.length(); i++) {
                    // This read sits outside the inner try, so an element that is not an object
                    // throws to the outer catch; index then never reaches total and no message is
                    // sent.
                    JSONObject cjo = listArray.getJSONObject(i);
                    try {
                        // An empty ip still counts, because continue leaves the inner try and its
                        // finally block increments index.
                        if (TextUtils.isEmpty(cjo.getString("ip"))) {
                            continue;
                        } else {
                            String host = cjo.getString("ip").trim();
                            // Stops a host value from being read as a ping option.
                            if (host.startsWith("-")) {
                                throw new IllegalArgumentException("invalid host: " + host);
                            }
                            // Sends one echo (-c 1) with a 24-byte payload (-s 24) and gives up
                            // after 4 seconds (-w 4).
                            Process mPingProcess = Runtime.getRuntime().exec(new String[]{
                                    "/system/bin/ping", "-c", "1", "-w", "4", "-s", "24", host});
                            InputStream is = mPingProcess.getInputStream();
                            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                            StringBuffer pingContext = new StringBuffer();
                            String line;
                            // Only the first output line with "ms" after its first character is
                            // kept, and reading stops there.
                            while ((line = reader.readLine()) != null) {
                                if (line.indexOf("ms") > 0) {
                                    pingContext.append(line);
                                    break;
                                }

                            }
                            String replyLine = pingContext.toString();
                            float lineSpeed;
                            // The latency is the text after the last "=" with " ms" removed; for
                            // example, "64 bytes from h: icmp_seq=1 ttl=57 time=23.4 ms" yields
                            // 23.4. A non-numeric remainder throws NumberFormatException, which is
                            // caught below, so that host counts without a value.
                            if (replyLine.contains("=")) {
                                lineSpeed = Float.parseFloat(replyLine.substring(replyLine.lastIndexOf("=") + 1, replyLine.length()).replace(" ms", ""));
                            } else {
                                // no latency in the output: fall back to a random value in 200..279 ms
                                Random random = new Random();
                                lineSpeed = 200 + random.nextInt(80);
                            }
                            // Keeps the minimum: the first measured value replaces -1, and later
                            // ones replace it only if smaller; for example, 80, 42 and 230 end at
                            // 42.
                            if (ping < 0 || ping > lineSpeed) {
                                ping = lineSpeed;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs for each host whether it was measured, skipped or threw, so the
                        // message goes out once the last host is handled.
                        index += 1;
                        if (index == total) {
                            Message message = Message.obtain();
                            message.what = 1;
                            message.obj = ping;
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
