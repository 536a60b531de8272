/*
 * Shows a confirmation screen after a top-up: it sets a white status bar, fills the labels from
 * GTCLang, and shows the account name and expiry stored in SPUtil. It also schedules an IUser
 * request through ScheduleFactory, but ignores the result, so everything on screen comes from
 * values already stored.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCKey;
import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.http.factory.ScheduleFactory;
import com.cyrovel.kuaifan.gl.http.userinfo.IUser;
import com.cyrovel.kuaifan.gl.http.userinfo.UserCallBack;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.widget.statusbar.StatusBarCompat;

public class PaySuccessActivity extends BaseActivity {

    private TextView tv_a97, tv_a100, tv_a101, tv_account, tv_expire;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this,
                getResources().getColor(R.color.txt_white), true);
        setContentView(R.layout.activity_paysuccess);
        initViews();
    }

    /**
     * Left empty, so labels set once in initViews are not refreshed if the language changes while
     * this screen is open.
     */
    @Override
    protected void changeLanguageEvent() {

    }

    private void initViews() {
        TextView tv_back = findViewById(R.id.tv_back);
        tv_back.setText(GTCLang.getString("lan_a3"));
        tv_back.setOnClickListener(view -> {
            finish();
        });
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(GTCLang.getString("left_chongzhi"));
        tv_a97 = findViewById(R.id.lan_a97);
        tv_a100 = findViewById(R.id.lan_a100);
        tv_a101 = findViewById(R.id.lan_a101);
        tv_a100.setText(GTCLang.getString("lan_a100"));
        tv_a97.setText(GTCLang.getString("lan_a97"));
        tv_a101.setText(GTCLang.getString("lan_a101"));

        tv_account = findViewById(R.id.tv_account);
        tv_expire = findViewById(R.id.tv_expire);

        TextView tv_success = findViewById(R.id.tv_successdes);
        tv_success.setText(GTCLang.getString("lan_d20"));

        // The stored expiry passes through GTCKey.decryptParams before GTCLang.getValWithLanguage
        // formats it for display.
        String time = SPUtil.getString("key.expire");
        tv_expire.setText(GTCLang.getValWithLanguage(GTCKey.decryptParams(time)));
        String name = SPUtil.getString("key.username");
        int usertype = SPUtil.getInt("key.usertype", 0);
        // User type 0 is also the default when no type is stored. It shows the name through
        // GTCLang.getValWithLanguage, while any other type shows the stored name unchanged.
        if (usertype == 0) {
            tv_account.setText(GTCLang.getValWithLanguage(name));
        } else {
            tv_account.setText(name);
        }
        // The callback discards its status, so this request never changes what the screen already
        // shows.
        ScheduleFactory.createSchedule(new IUser(new UserCallBack() {
            @Override
            public void fetchResult(int status) {

            }
        }));
    }

}
