/*
 * Registration screen that collects an account and two password entries. It passes them to the
 * inherited reg method from either the button or the keyboard's Done action, and handles the
 * outcome in registerResult. Once the views exist it requests ad settings through IAdv; success or
 * failure both lead to showAdv, which adds a bottom banner using the stored unit id and show flag.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.AbsRegisterActivity;
import com.cyrovel.kuaifan.gl.http.adv.IAdv;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.impl.ForbidMoreClickListener;
import com.cyrovel.kuaifan.gl.utils.AndroidBug5497Workaround;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class RegisterActivity extends AbsRegisterActivity {

    private Button bt_reg;
    private TextView tv_login;
    RelativeLayout rl_adview;
    private EditText et_account,
            et_p1, et_p2;

    private TextView tv_des;


    /**
     * Stays null until showAdv runs, so onResume, onPause and onDestroy check for null before
     * using it.
     */
    AdView adView;

    /**
     * Either outcome shows the banner, so a failed request falls back to the settings already
     * stored.
     */
    private IAdv.AdvCallBack advCallBack = new IAdv.AdvCallBack() {
        @Override
        public void requestSuccess(String json) {
            showAdv();
        }

        @Override
        public void requestFailed(String error) {
            showAdv();
        }

        private void showAdv() {
            // Runs on the UI thread because the callback may not. Unless the screen is gone by then,
            // the banner is always loaded and attached; a stored "0" only hides the container.
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                String showadv = SPUtil.getString("key.advregbottom");
                String param = SPUtil.getString("key.adv_reg_bottom_param");
                adView = new AdView(RegisterActivity.this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(param);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);

                    }
                });
                adView.loadAd(adRequest);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                rl_adview.addView(adView, layoutParams);
                if (showadv.equals("0")) {
                    rl_adview.setVisibility(View.GONE);
                } else {
                    rl_adview.setVisibility(View.VISIBLE);
                }
            });
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        AndroidBug5497Workaround.assistActivity(this);
        initViews();
        // Ad settings are requested only after rl_adview is looked up, since showAdv adds the
        // banner to it.
        loadAdv();
    }

    @Override
    protected void onDestroy() {
        // The banner is released before the parent's teardown runs.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Every call schedules a new IAdv request, and each answer adds another AdView through
     * showAdv.
     */
    protected void loadAdv() {
        ScheduleFactory.createSchedule(new IAdv(advCallBack));
    }


    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    private void initViews() {
        rl_adview = findViewById(R.id.rl_adview);
        bt_reg = findViewById(R.id.bt_reg);
        bt_reg.setOnClickListener(registerClick);
        tv_login = findViewById(R.id.tv_logintv_login);

        et_account = findViewById(R.id.et_account);
        et_p1 = findViewById(R.id.et_password);
        et_p2 = findViewById(R.id.et_confirmpassword);

        // Only the confirm field has the Done handler attached.
        et_p2.setOnEditorActionListener(onEditorActionListener);

        // This hint is a fixed literal, unlike the other texts here, which come from GTCLang.
        et_account.setHint("请输入邮箱");
        et_p1.setHint(GTCLang.getString("lan_b16"));
        et_p2.setHint(GTCLang.getString("lan_b19"));
        bt_reg.setText(GTCLang.getString("lan_a18"));
        tv_login.setText(GTCLang.getString("lan_a74"));

        tv_login.setOnClickListener(loginClick);
        tv_des = findViewById(R.id.tv_des);
        tv_des.setText(GTCLang.getString("lan_a117"));
    }





    /**
     * Trims all three inputs and does no checks of its own; any validation is left to reg.
     */
    protected ForbidMoreClickListener registerClick = new ForbidMoreClickListener() {
        @Override
        protected void forbidMoreClick(View v) {
            String name = et_account.getText().toString().trim();
            String p1 = et_p1.getText().toString().trim();
            String p2 = et_p2.getText().toString().trim();
            reg(name, p1, p2);
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v,
                                              int actionId, KeyEvent event) {
                    // Done on the confirm field submits the same way as the button.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String name = et_account.getText().toString().trim();
                        String p1 = et_p1.getText().toString().trim();
                        String p2 = et_p2.getText().toString().trim();
                        reg(name, p1, p2);
                    }
                    return true;
                }
            };

    /**
     * Posted to the UI thread because the result may arrive off it. Success starts HomeActivity
     * with needupdate false and finishes this screen. Failure shows mes, or the localized
     * reg_failed text when mes is null or empty, since TextUtils.isEmpty covers both.
     */
    @Override
    protected void registerResult(boolean success, String mes) {
        runOnUiThread(() -> {
            if (success) {
                Intent intent = new Intent();
                intent.putExtra("needupdate", false);
                intent.setClass(RegisterActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            } else {
                if (TextUtils.isEmpty(mes)) {
                    T.showLong(RegisterActivity.this, GTCLang.getString("reg_failed"));
                } else {
                    Toast.makeText(RegisterActivity.this, mes, Toast.LENGTH_LONG).show();
                }
            }
        });
    }


}
