/*
 * Shows the details of a pack whose payment failed and offers to retry. The pack id, name, price
 * and time come from intent extras and fill the text views, with the price prefixed by a dollar
 * sign. The repay button sets result code 10002 and finishes; ContainActivity's onActivityResult
 * answers that code by calling its fragment's pay().
 */
package com.cyrovel.kuaifan.gl.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.Button;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.model.Pack;
import com.cyrovel.kuaifan.gl.utils.Util;
import com.cyrovel.kuaifan.gl.widget.statusbar.StatusBarCompat;

public class PayFailActivity extends BaseActivity {
    private Button btn_repay;
    private TextView tv_a96, tv_packname, tv_packprice, tv_packtime;

    private String packId, packName, packPrice, packTime, payType;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.txt_white),true);
        setContentView(R.layout.activity_payfail);
        initViews();
    }

    private void initViews() {
        TextView tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setText(GTCLang.getString("lan_a3"));
        tv_back.setOnClickListener(view -> finish());
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(GTCLang.getString("lan_a16"));

        payType = getIntent().getStringExtra("paytype");

        // The back and title views are looked up again here, and this title text replaces the one
        // set just above.
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setText(GTCLang.getString("lan_a3"));
        tv_back.setOnClickListener(view -> finish());
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(GTCLang.getString("left_chongzhi"));

        btn_repay = (Button) findViewById(R.id.btn_repay);
        btn_repay.setText(GTCLang.getString("lan_a63"));
        btn_repay.setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.setClass(PayFailActivity.this, ContainActivity.class);

            Pack pack = new Pack();
            pack.setPackId(packId);
            pack.setPackName(packName);
            pack.setPackMoney(packPrice);
            // The caller only checks the result code 10002; the intent arrives there as the data
            // argument.
            setResult(10002,intent);

            finish();
        });

        tv_a96 = (TextView) findViewById(R.id.lan_a96);
        tv_a96.setText(GTCLang.getString("lan_a96"));

        tv_packname = (TextView) findViewById(R.id.tv_packname);
        tv_packprice = (TextView) findViewById(R.id.tv_packprice);
        tv_packtime = (TextView) findViewById(R.id.tv_packtime);

        // The extras are read after the click listener is registered. The listener reads these
        // fields only when tapped, and by then they are set.
        packId = getIntent().getStringExtra("packid");
        packName = getIntent().getStringExtra("packname");
        packPrice = getIntent().getStringExtra("packprice");
        packTime = getIntent().getStringExtra("packtime");

        tv_packtime.setText(packTime);
        tv_packname.setText(packName);
        // A missing packprice extra gives "$null", because string concatenation turns null into
        // "null".
        tv_packprice.setText("$"+packPrice);

        // Replaces the lan_a63 text set above with lan_a95 formatted with the price.
        btn_repay.setText(Util.getFormatString("lan_a95", packPrice));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void changeLanguageEvent() {

    }

    /**
     * Empty override: results returned to this screen are ignored, and the base implementation is
     * not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
