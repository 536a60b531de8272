/*
 * Binds a list of country entries to list rows and measures each entry's latency by pinging its
 * hosts. getView draws the name, a check mark for the entry whose id equals the stored preference,
 * and a signal icon chosen from the entry's netType. SetPing walks every entry on one background
 * thread, where initPing pings each host in the entry's JSON list and stores the lowest time as
 * netType. When all of an entry's hosts are counted, initPing posts notifyDataSetChanged to the UI
 * thread so getView redraws with the new icon.
 */
package com.cyrovel.kuaifan.gl.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.model.CountryModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryAdapter extends BaseAdapter{

    private List<CountryModel.ContentBeanX> data;
    private LayoutInflater inflater;
    private Activity context;
    /**
     * Progress counters for the entry initPing is measuring: total is its host count and index the
     * hosts finished, reset at the start of each entry; being static, they are shared by every
     * adapter instance.
     */
    public static int index, total;
    private int checkBac=0;



    /**
     * The list is kept by reference, so netType written by initPing is what getView reads; an
     * Activity is required because initPing uses runOnUiThread.
     */
    public CountryAdapter(List<CountryModel.ContentBeanX> data, Activity context) {
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // Null data counts as empty, so the list asks for no rows and getView never indexes a null
        // list.
        return data==null? 0:data.size();
    }

    @Override
    public CountryModel.ContentBeanX getItem(int position) {
        return data==null?null:data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CountryHolder holder;
        // Only a new row is inflated and has its views looked up; a recycled row reuses the holder
        // stored in its tag.
        if (convertView==null) {
            holder = new CountryHolder();
            convertView = inflater.inflate(R.layout.lv_item_country, null);
            holder.iv_left = convertView.findViewById(R.id.iv_left);
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.iv_right = convertView.findViewById(R.id.iv_right);
            holder.iv_net = convertView.findViewById(R.id.iv_net);
            holder.iv_free = convertView.findViewById(R.id.iv_free);
            convertView.setTag(holder);
        } else {
            holder = (CountryHolder) convertView.getTag();
        }
        CountryModel.ContentBeanX bean = data.get(position);
        holder.tv_name.setText(GTCLang.getValWithLanguage(bean.getName()));
        // A sort value of 0 shows the iv_free badge, and any other value hides it.
        if (bean.getSort() == 0) {
            holder.iv_free.setVisibility(View.VISIBLE);
        } else {
            holder.iv_free.setVisibility(View.GONE);
        }

        // The selection is read from preferences on every bind, and isSelector is rewritten here
        // so the bean's flag matches the stored id at the last bind.
        String xl_id= SPUtil.getString("key.xianluid");
        if (bean.getId().equals(xl_id)) {
            bean.setIsSelector(true);
            holder.iv_left.setImageResource(R.mipmap.select03);
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.color_green));
        } else {
            bean.setIsSelector(false);
            holder.iv_left.setImageResource(R.mipmap.select04);
            holder.tv_name.setTextColor(context.getResources().getColor(R.color.color_darkgray));
        }
        // The loading animation starts on every bind and is cancelled below once a time exists, so
        // a row still at -1 keeps spinning.
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.loading_anim);
        LinearInterpolator lin = new LinearInterpolator();
        anim.setInterpolator(lin);
        holder.iv_net.startAnimation(anim);
        // The float is truncated, so 150.9 becomes 150 and gets ic_wifi_1; -1 is the value that
        // stays when no host produced a time.
        int netType = (int) data.get(position).getNetType();
        if (netType == -1){
            holder.iv_net.setImageResource(R.drawable.ic_country_load);
        }else if (netType<=150&&netType!=-1){
            holder.iv_net.setImageResource(R.drawable.ic_wifi_1);
            holder.iv_net.clearAnimation();
            anim.cancel();
        }else if (netType>150&&netType<250){
            holder.iv_net.setImageResource(R.drawable.ic_wifi_2);
            anim.cancel();
            holder.iv_net.clearAnimation();
        }else if (netType>=250){
            holder.iv_net.setImageResource(R.drawable.ic_wifi_3);
            anim.cancel();
            holder.iv_net.clearAnimation();
        }
        return convertView;
    }

    /**
     * Stores the value and rebinds all visible rows.
     */
    public void setCheckBac(int checkBac) {
        this.checkBac = checkBac;
        notifyDataSetChanged();
    }

    /**
     * Entries are measured one after another on a new thread per call, because each ping blocks
     * for up to its four-second deadline.
     */
    public void SetPing(){
        Thread thread = new Thread(() -> {
            for (int i =0; i < data.size() ;i++) {
                initPing(data.get(i).getList(), i);
            }
        });
        thread.start();
    }
    /**
     * list is a JSON array of objects with an ip field; the entry's result is the smallest time
     * among its hosts.
     */
    private void initPing(String list,int position) {
        JSONArray jsonArray = null;
        try {
            // A list that is not valid JSON, or an element that is not an object, ends in the
            // outer catch and leaves that entry's netType unchanged.
            jsonArray = new JSONArray(list);
            if (jsonArray.length() > 0) {
                String timeText;
                // -1 means no time yet; the first host that yields a time replaces it, and later
                // hosts replace it only with a smaller time.
                float ping = -1;
                index =0;
                total = jsonArray.length();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    try {
                        // An entry without an ip skips the ping, but the finally block still runs,
                        // so it still counts toward total.
                        if (TextUtils.isEmpty(jsonObject.getString("ip"))) {
                            continue;
                        }
                        String ip = jsonObject.getString("ip").trim();
                        // A host beginning with '-' would be read by ping as an option, so it is
                        // rejected and counted like any other failure.
                        if (ip.isEmpty() || ip.startsWith("-")) {
                            throw new IllegalArgumentException("Invalid host: " + ip);
                        }
                        // Sends one 24-byte echo with a 4-second deadline; output is read only up
                        // to the first line containing ms.
                        Process process = Runtime.getRuntime().exec(new String[]{
                                "/system/bin/ping", "-c", "1", "-w", "4", "-s", "24", ip});
                        InputStream input = process.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(input));
                        StringBuffer stringBuffer = new StringBuffer();
                        String content = "";
                        while ((content = in.readLine()) != null) {
                            if( content.indexOf("ms")>0 ) {
                                stringBuffer.append(content);
                                break;
                            }
                        }

                        String replyLine = stringBuffer.toString();
                        float tempType;
                        // For a line ending in time=32.4 ms, the text after the last '=' is '32.4
                        // ms', which becomes 32.4 once ' ms' is removed; the random fallback of
                        // 200 to 279 falls in getView's ic_wifi_2 or ic_wifi_3 range.
                        if (replyLine.contains("=")) {
                            timeText = replyLine.substring(replyLine.lastIndexOf("=") + 1, replyLine.length()).replace(" ms", "");
                            tempType = Float.parseFloat(timeText);
                        }else {
                            // no reply time found: use a random value between 200 and 279
                            tempType = 200 + new Random().nextInt(80);
                        }

                        if (ping<0 || (ping>tempType)){
                            ping = tempType;
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    } finally {
                        // This runs for every host, failed or not, so index reaches total once per
                        // entry; only then is the minimum stored and a redraw posted, since
                        // adapter notifications belong on the UI thread.
                        index++;
                        if (index == total){
                            data.get(position).setNetType(ping);
                            context.runOnUiThread(() -> {
                                notifyDataSetChanged();
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds a row's views and is stored as that row's tag.
     */
    private class CountryHolder {
        private ImageView iv_left,iv_right, iv_free;
        private TextView tv_name;
        private ImageView iv_net;
    }
}
