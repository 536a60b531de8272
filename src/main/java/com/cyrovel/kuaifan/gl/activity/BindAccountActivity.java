/*
 * Links the current user to an email account and password in two server round trips. A tap on the
 * bind button checks the inputs, then startBind posts them to the "bindusername" endpoint. On
 * status 200, bindCallBack shows a dialog carrying the server's binduserid, and its OK button
 * calls confirmBind, which posts the same credentials plus that id to "bindusername1". On status
 * 200, confirmBindCallBack writes the returned session and account fields into SPUtil and closes
 * the screen. The account and pas fields are set on each tap and read by both steps. The Loading
 * dialog is shown before each request and dismissed in every callback path.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCKey;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.http.AsyncHttp;
import com.cyrovel.kuaifan.gl.model.URLModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.utils.Util;
import com.cyrovel.kuaifan.gl.widget.AlertView;
import com.cyrovel.kuaifan.gl.widget.Loading;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明 绑定账号
 */

public class BindAccountActivity extends BaseActivity implements View.OnClickListener {

    String TAG = BindAccountActivity.this.getClass().getSimpleName();
    private TextView tv_back;
    private TextView tv_title;
    private EditText et_account;
    private EditText et_pas;
    private Button bt_bing;

    /**
     * Captured from the inputs on each tap of the bind button and read again by the dialog's OK
     * handler, so the second request sends the values from the latest tap.
     */
    private String account, pas;
    private Loading mLoading;
    private AlertView alertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_account);
        initView();
    }

    private void initView() {
        alertView = new AlertView(this);
        alertView.setCancelable(false);

        mLoading = new Loading(this);
        mLoading.setCancelable(false);
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setOnClickListener(v -> finish());

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(GTCLang.getString("lan_w41"));

        et_account = (EditText) findViewById(R.id.et_account);
        et_pas = (EditText) findViewById(R.id.et_pas);

        bt_bing = (Button) findViewById(R.id.bt_bing);
        bt_bing.setOnClickListener(this);

        TextView tv_time = (TextView) findViewById(R.id.tv_time);
        TextView tv_tip = (TextView) findViewById(R.id.tv_tip);

        // The expiry is stored in the form produced by GTCKey.encryptParams (see
        // confirmBindCallBack), so it goes through decryptParams before being localized and shown.
        String expire = SPUtil.getString("key.expire");
        tv_time.setText(GTCLang.getString("lan_w49") + "：" + GTCLang.getValWithLanguage(GTCKey.decryptParams(expire)));

        et_account.setHint(GTCLang.getString("lan_b15"));
        et_pas.setHint(GTCLang.getString("lan_b16"));
        tv_tip.setText(GTCLang.getString("lan_w48"));
        bt_bing.setText(GTCLang.getString("lan_w41"));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_bing:
                // Both inputs are trimmed, so whitespace-only entries count as empty. Checks run
                // in order: empty account, then email format, then empty password. The first
                // failure shows its hint as a long toast and returns without sending anything.
                account = et_account.getText().toString().trim();
                pas = et_pas.getText().toString().trim();
                if (account.isEmpty()) {
                    T.showLong(BindAccountActivity.this, GTCLang.getString("lan_b15"));
                    return;
                }
                if (!Util.checkEmail(account)) {
                    T.showLong(BindAccountActivity.this, GTCLang.getString("lan_w43"));
                    return;
                }
                if (pas.isEmpty()) {
                    T.showLong(BindAccountActivity.this, GTCLang.getString("lan_b16"));
                    return;
                }

                startBind(account, pas);

                break;
        }
    }

    /**
     * Handles the first request. With status 200 the body must also hold msg and binduserid,
     * because getString throws JSONException when a key is absent and the catch shows the generic
     * error toast. Any other status shows the server's msg.
     */
    private AsyncHttp.AsyncHttpInterface bindCallBack = new AsyncHttp.AsyncHttpInterface() {
        @Override
        public void requestSuccess(String result) {
            mLoading.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                if (json.getInt("status") == 200) {
                    String msg = json.getString("msg");
                    final String userid = json.getString("binduserid");

                    alertView.setMessage(GTCLang.getValWithLanguage(msg));
                    alertView.show();
                    // The buttons are set up after show(). Only the OK button moves on to
                    // confirmBind, passing the binduserid taken from this response; cancel just
                    // closes the dialog.
                    alertView.setBtn_cancel(v -> alertView.dismiss(), GTCLang.getString("lan_b3"));
                    alertView.setBtn_ok(v -> {
                        alertView.dismiss();
                        confirmBind(account, pas, userid);
                    }, GTCLang.getString("lan_b4"));

                } else {
                    T.showShort(BindAccountActivity.this, GTCLang.getValWithLanguage(json.getString("msg")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                T.showShort(BindAccountActivity.this, GTCLang.getString("lan_b18"));
            }
        }

        @Override
        public void requestError(String error) {
            mLoading.dismiss();
            T.showShort(BindAccountActivity.this, GTCLang.getString("lan_b18"));
        }

        @Override
        public void netError() {
            mLoading.dismiss();
            T.showShort(BindAccountActivity.this, GTCLang.getString("lan_a27"));
        }
    };


    /**
     * Handles the second request. With status 200 every listed field must be present, since
     * getString and getInt throw on a missing key. The catch takes any Exception and shows a
     * failure toast, and fields written before the missing one stay saved.
     */
    private AsyncHttp.AsyncHttpInterface confirmBindCallBack = new AsyncHttp.AsyncHttpInterface() {
        @Override
        public void requestSuccess(String result) {
            mLoading.dismiss();
            try {
                JSONObject json = new JSONObject(result);
                if (json.getInt("status") == 200) {
                    T.showShort(BindAccountActivity.this, GTCLang.getString("lan_w45"));
                    SPUtil.putString("key.userid", json.getString("userid"));
                    SPUtil.putString("key.username", json.getString("username"));
                    SPUtil.putString("key.password", json.getString("password"));
                    SPUtil.putString("key.session", json.getString("sessionid"));
                    SPUtil.putInt("key.usertype", json.getInt("usertype"));
                    SPUtil.putInt("key.isbind", json.getInt("isbind"));
                    // daoqi is saved encrypted under key.expire, the same key that initView
                    // decrypts for display.
                    SPUtil.putString("key.expire", GTCKey.encryptParams(json.getString("daoqi")));
                    finish();
                } else {
                    String msg = json.getString("msg");
                    T.showShort(BindAccountActivity.this, GTCLang.getValWithLanguage(msg));
                }
            } catch (Exception e) {
                T.showShort(BindAccountActivity.this, GTCLang.getString("lan_w46"));
            }
        }

        @Override
        public void requestError(String error) {
            mLoading.dismiss();
            T.showShort(BindAccountActivity.this, GTCLang.getString("lan_b18"));
        }

        @Override
        public void netError() {
            mLoading.dismiss();
            T.showShort(BindAccountActivity.this, GTCLang.getString("lan_a27"));
        }
    };

    /**
     * Builds the body from Util.baseJson() plus username and password. When getModel returns null
     * for the endpoint key, or a JSONException occurs, the loading dialog is dismissed and nothing
     * is sent, with no message to the user.
     */
    private void startBind(String username, String pas) {
        mLoading.setMessage(GTCLang.getString("lan_b17"));
        mLoading.show();
        URLModel model = Util.getModel("bindusername");
        if (model != null) {
            AsyncHttp http = new AsyncHttp(model, bindCallBack);
            JSONObject json = Util.baseJson();
            try {
                json.put("username", username);
                json.put("password", pas);
                http.setParams(json.toString());
                http.exec();
            } catch (JSONException e) {
                mLoading.dismiss();
                e.printStackTrace();
            }
        } else {
            mLoading.dismiss();
        }
    }

    /**
     * Same flow as startBind, but against the bindusername1 endpoint and with the binduserid
     * returned by the first step added to the body.
     */
    private void confirmBind(String username, String pas, String bindUserId) {
        mLoading.setMessage(GTCLang.getString("lan_b17"));
        mLoading.show();
        URLModel model = Util.getModel("bindusername1");
        if (model != null) {
            AsyncHttp http = new AsyncHttp(model, confirmBindCallBack);
            JSONObject json = Util.baseJson();
            try {
                json.put("username", username);
                json.put("password", pas);
                json.put("binduserid", bindUserId);
                http.setParams(json.toString());
                http.exec();
            } catch (JSONException e) {
                mLoading.dismiss();
                e.printStackTrace();
            }
        } else {
            mLoading.dismiss();
        }
    }

    /**
     * Has no body; the texts set once in initView are not reapplied here.
     */
    @Override
    protected void changeLanguageEvent() {

    }
}
