/*
 * Login screen with account and password fields, a remember toggle, a register link and a bottom
 * banner ad. onCreate builds the views, then requests ad settings through IAdv; either callback
 * outcome leads to showAdv, which reads the stored unit id and show flag. The parent
 * AbsLoginActivity drives login: its handlers and ulogin use the account and password fields kept
 * in sync here, checkInput validates them, and loginResult then intoHome decide where to go. The
 * showback extra chooses between returning a result to the caller and starting HomeActivity.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCApplication;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.AbsLoginActivity;
import com.cyrovel.kuaifan.gl.http.adv.IAdv;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.impl.ForbidMoreClickListener;
import com.cyrovel.kuaifan.gl.service.ListenerService;
import com.cyrovel.kuaifan.gl.utils.AndroidBug5497Workaround;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;
import com.cyrovel.kuaifan.gl.utils.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class QuitLoginActivity extends AbsLoginActivity {


    private EditText et_account, et_password;
    private Button bt_login;
    private TextView tv_noaccount, tv_reg, tv_remember, tv_title_quit;
    private LinearLayout ll_remember;
    /**
     * showBack is read once from the showback extra in initViews. loginReturn becomes true only
     * after a successful login and gates intoHome.
     */
    private boolean showBack = false, loginReturn = false;
    private TextView bt_login_phone;

    private ImageView iv_checkbox;


    /**
     * Each clear button is visible only while its field has focus and non-empty trimmed text; see
     * clearStatus.
     */
    private ImageView iv_clear_account, iv_clear_password;

    private RelativeLayout rl_adview;
    /**
     * Stays null until showAdv runs, so onResume, onPause and onDestroy check for null before
     * using it.
     */
    private AdView adView;

    /**
     * Both outcomes show the banner, so a failed settings request falls back to whatever unit id
     * and show flag are already stored.
     */
    private IAdv.AdvCallBack advCallBack = new IAdv.AdvCallBack() {
        @Override
        public void requestSuccess(String json) {
            Log.e("AbsLoginActivity", " AdvCallBack requestSuccess: ");
            // These reads are only for logging; showAdv reads the same keys again itself.
            String param = SPUtil.getString("key.adv_login_bottom_param");
            String show = SPUtil.getString("key.advloginbottom");
            Log.e("AbsLoginActivity", "param: " + param);
            Log.e("AbsLoginActivity", "show: " + show);
            showAdv();
        }

        @Override
        public void requestFailed(String error) {
            Log.e("AbsLoginActivity", " AdvCallBack requestFailed: ");
            showAdv();
        }
    };


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        AndroidBug5497Workaround.assistActivity(this);
        initViews();
        // Ad settings are requested after initViews because showAdv adds the banner to rl_adview,
        // which must already be looked up.
        loadAdv();
    }

    /**
     * Empty, so texts set in initViews are not refreshed on a language change.
     */
    @Override
    protected void changeLanguageEvent() {

    }


    /**
     * Each call schedules a fresh IAdv request, and each answer leads showAdv to create and add a
     * new AdView.
     */
    protected void loadAdv() {
        ScheduleFactory.createSchedule(new IAdv(advCallBack));
    }


    /**
     * Callbacks may arrive off the UI thread, so the view work is posted to it. Unless the screen
     * is gone by then, the banner is always loaded and attached; the stored "0" flag only hides
     * its container.
     */
    private void showAdv() {
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            String param = SPUtil.getString("key.adv_login_bottom_param");
            String show = SPUtil.getString("key.advloginbottom");
            adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(param);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.e("AbsLoginActivity", "onAdFailedToLoad: " + errorCode);
                }
            });
            adView.loadAd(adRequest);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            rl_adview.addView(adView, layoutParams);
            if (show.equals("0")) {
                rl_adview.setVisibility(View.GONE);
            } else {
                rl_adview.setVisibility(View.VISIBLE);
            }
        });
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

        et_account = findViewById(R.id.et_account);
        et_password = findViewById(R.id.et_password);
        bt_login = findViewById(R.id.bt_login);
        bt_login.setOnClickListener(uloginClick);

        bt_login_phone = findViewById(R.id.bt_login_device);
        bt_login_phone.setOnClickListener(deviceClick);

        et_password.setOnEditorActionListener(onEditorActionListener);

        et_account.setHint(GTCLang.getString("lan_b15"));
        et_password.setHint(GTCLang.getString("lan_b16"));

        tv_reg = findViewById(R.id.tv_reg);
        // setFlags replaces the Paint's flags rather than adding to them, so only the underline
        // flag remains set on the register link.
        tv_reg.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_noaccount = findViewById(R.id.tv_noaccount);
        tv_noaccount.setText(GTCLang.getString("lan_c19"));
        tv_reg.setText(GTCLang.getString("lan_w28"));

        // With showback the register link is hidden, and a successful login returns a result
        // instead of starting HomeActivity (see intoHome).
        showBack = getIntent().getBooleanExtra("showback", false);
        if (showBack) {
            tv_reg.setVisibility(View.GONE);
        } else {
            tv_reg.setVisibility(View.VISIBLE);
        }
        tv_remember = findViewById(R.id.tv_remember);
        tv_remember.setText(GTCLang.getString("lan_a116"));
        ll_remember = findViewById(R.id.ll_remember);
        tv_title_quit = findViewById(R.id.tv_title_quit);
        // Defaults to true when nothing is stored, so the box starts checked on first run.
        boolean isRemember = SPUtil.getBoolean("key.isRemember", true);
        iv_checkbox = findViewById(R.id.iv_checkbox);

        initCheckBox(isRemember);

        tv_reg.setOnClickListener(registerClick);
        ll_remember.setOnClickListener(clickListener);

        // Fields are pre-filled only when user type is 1 and remember is on; with the default type
        // 0 they start empty.
        int type = SPUtil.getInt("key.usertype", 0);
        if (type == 1) {
            if (isRemember) {
                String username = SPUtil.getString("key.username");
                String password = SPUtil.getString("key.password");
                et_account.setText(username);
                // Puts the cursor after the pre-filled name.
                et_account.setSelection(username.length());
                et_password.setText(password);
            }
        }

        iv_clear_account = findViewById(R.id.iv_clear_account);
        iv_clear_password = findViewById(R.id.iv_clear_password);

        iv_clear_account.setOnClickListener(view -> {
            et_account.setText("");
        });
        iv_clear_password.setOnClickListener(view -> {
            et_password.setText("");
        });
        // Every edit copies the trimmed text into the inherited account field, keeping it current
        // for the parent's login handlers, then refreshes the clear button.
        et_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                account = et_account.getText().toString().trim();
                clearStatus(iv_clear_account, et_account, account);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Mirrors the account watcher for the password field and its clear button.
        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                password = et_password.getText().toString().trim();
                clearStatus(iv_clear_password, et_password, password);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Focus changes also recompute visibility, because clearStatus hides the button whenever
        // its field lacks focus.
        et_account.setOnFocusChangeListener((view, hasFocus) -> {
            account = et_account.getText().toString().trim();
            clearStatus(iv_clear_account, et_account, account);
        });
        et_password.setOnFocusChangeListener((view, hasFocus) -> {
            password = et_password.getText().toString().trim();
            clearStatus(iv_clear_password, et_password, password);
        });
        // Sets the starting visibility before any edit or focus event has fired, using the
        // inherited account and password values.
        clearStatus(iv_clear_account, et_account, account);
        clearStatus(iv_clear_password, et_password, password);
    }

    //输入框有焦点且有内容时显示清除按钮，否则隐藏
    private void clearStatus(ImageView iv, EditText et, String text) {
        if (et.hasFocus()) {
            if (text.isEmpty()) {
                iv.setVisibility(View.GONE);
            } else {
                iv.setVisibility(View.VISIBLE);
            }
        } else {
            iv.setVisibility(View.GONE);
        }

    }

    /**
     * The toggle reads ll_remember's selected state back later, so that state must change together
     * with the checkbox image.
     */
    private void initCheckBox(boolean isRemember) {
        ll_remember.setSelected(isRemember);
        if (isRemember) {
            iv_checkbox.setBackgroundResource(R.drawable.check);
        } else {
            iv_checkbox.setBackgroundResource(R.drawable.check_off);
        }
    }

    /**
     * Tapping the row writes the opposite of ll_remember's selected state to key.isRemember and
     * redraws the box. The stored flag decides pre-filling the next time this screen opens.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tv_back:
                    QuitLoginActivity.this.finish();
                    break;
                case R.id.ll_remember:
                    if (ll_remember.isSelected()) {
                        SPUtil.putBoolean("key.isRemember", false);
                        initCheckBox(false);
                    } else {
                        SPUtil.putBoolean("key.isRemember", true);
                        initCheckBox(true);
                    }
                    break;
            }
        }
    };

    /**
     * Opens registration and finishes this screen, so backing out of RegisterActivity does not
     * land here.
     */
    private ForbidMoreClickListener registerClick = new ForbidMoreClickListener() {
        @Override
        protected void forbidMoreClick(View v) {
            Intent intent = new Intent();
            intent.setClass(QuitLoginActivity.this, RegisterActivity.class);
            startActivity(intent);
            finish();
        }
    };

    private TextView.OnEditorActionListener onEditorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v,
                                              int actionId, KeyEvent event) {
                    // Returning true consumes every editor action, including ones not handled
                    // here.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        account = et_account.getText().toString().trim();
                        password = et_password.getText().toString().trim();
                        ulogin();
                    }
                    return true;
                }
            };

    /**
     * Reads the fields untrimmed, overwriting the trimmed values the watchers stored, so
     * whitespace-only input passes these checks. An empty account or password shows the matching
     * hint text as a long toast and returns false.
     */
    @Override
    protected boolean checkInput() {
        account = et_account.getText().toString();
        password = et_password.getText().toString();
        if (TextUtils.isEmpty(account)) {
            T.showLong(this, GTCLang.getString("lan_b15"));
            return false;
        }
        if (TextUtils.isEmpty(password)) {
            T.showLong(this, GTCLang.getString("lan_b16"));
            return false;
        }
        return true;
    }

    /**
     * On success it sets loginReturn and GTCApplication.IS_LOGIN, starts ListenerService if it is
     * not already running, and goes home unless the inherited shouldUpdate flag is set. On failure
     * it shows msg as a toast posted to the UI thread.
     */
    @Override
    protected void loginResult(boolean success, String msg) {
        if (success) {
            loginReturn = true;
            GTCApplication.IS_LOGIN = true;
            if (!Util.isServiceWorked("com.cyrovel.kuaifan.gl.service.ListenerService")) {
                Intent intent = new Intent();
                String pkgName = getPackageName();
                intent.setPackage(pkgName);
                intent.setClass(QuitLoginActivity.this, ListenerService.class);
                // From Android O the service is started with startForegroundService, since
                // background service starts are restricted there; older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
            mLoading.dismiss();
            if (!shouldUpdate) {
                intoHome();
            }
        } else {
            mLoading.dismiss();
            runOnUiThread(() -> T.showLong(QuitLoginActivity.this, msg));
        }
    }

    /**
     * Acts only after a successful login on this screen. With showBack it returns result code 103
     * carrying the HomeActivity intent; otherwise it starts HomeActivity. Both paths pass
     * needupdate false and finish this screen.
     */
    @Override
    protected void intoHome() {
        super.intoHome();
        if (loginReturn) {
            Intent intent = new Intent();
            intent.setClass(QuitLoginActivity.this,
                    HomeActivity.class);
            intent.putExtra("needupdate", false);
            if (showBack) {
                setResult(103, intent);
            } else {
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * The loading dialog is dismissed and the banner destroyed before the parent's teardown runs.
     */
    @Override
    protected void onDestroy() {
        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
