/*
 * Lists the languages from GTCLang's config text and switches to the one the user taps. initData
 * parses the config, a JSON array of objects with langname and langkey, into the list adapter. A
 * tap passes the item's key to GTCLang.setLang and closes the screen at once. When setLang reports
 * success, the callback saves the key under key.lang and posts a CHANGELANG event on the default
 * EventBus. On failure it shows a toast.
 */
package com.cyrovel.kuaifan.gl.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.adapter.LangAdapter;
import com.cyrovel.kuaifan.gl.model.LangModel;
import com.cyrovel.kuaifan.gl.utils.ClassEvent;
import com.cyrovel.kuaifan.gl.utils.SPUtil;
import com.cyrovel.kuaifan.gl.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LangActivity extends BaseActivity {

    private ListView lv_lang;
    private LangAdapter langAdapter;
    private TextView tv_back, tv_title;
    /**
     * Set by the item click just before setLang is called, and read by the callback to save the
     * chosen key.
     */
    private String selectLang;

    private GTCLang.InitLangInterface initLangInterface = new GTCLang.InitLangInterface() {
        @Override
        public void setLangResult(boolean status) {
            if (status){
                SPUtil.putString("key.lang",selectLang);
                ClassEvent classEvent = new ClassEvent(ClassEvent.EventType.CHANGELANG);
                EventBus.getDefault().post(classEvent);
            }else{
                String failed = GTCLang.getString("set_lang_failed");
                T.showLong(LangActivity.this,failed);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang);
        initViews();
    }

    private void initViews() {
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setText(GTCLang.getString("lan_a3"));
        tv_back.setOnClickListener(view -> {finish();});
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(GTCLang.getString("lan_a41"));

        lv_lang = (ListView) findViewById(R.id.lv_language);
        lv_lang.setOnItemClickListener((adapterView, view, i, l) -> {
            selectLang = langAdapter.getItem(i).getLangKey();
            GTCLang.getInstance().setLang(selectLang,initLangInterface);
            // The screen closes without waiting for the setLang result; the callback still uses
            // this activity as its toast context.
            finish();
        });
        // onCreate already runs on the UI thread, so runOnUiThread runs initData right away.
        runOnUiThread(()->initData());
    }


    private void initData() {
        String txt = GTCLang.getInstance().getConfigTxt();

        List<LangModel> langModelList = new ArrayList<>();
        // A null or empty config returns early and leaves the list without an adapter.
        if(TextUtils.isEmpty(txt)){return;}
        // A malformed entry or a missing field throws JSONException. The adapter is set only after
        // the whole loop, so one bad entry leaves the list empty even if earlier entries parsed.
        try {
            JSONArray jsonArray = new JSONArray(txt);
            for(int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LangModel langModel = new LangModel();
                langModel.setLangName(jsonObject.getString("langname"));
                langModel.setLangKey(jsonObject.getString("langkey"));
                langModelList.add(langModel);
            }
            langAdapter = new LangAdapter(langModelList);
            lv_lang.setAdapter(langAdapter);
        } catch (JSONException e) {

        }
    }

    @Override
    protected void changeLanguageEvent() {}
}
