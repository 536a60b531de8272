/*
 * Binds language choices to list rows and marks the one whose key equals the language stored under
 * key.lang, with the selected icon and blue text, while the other rows get the normal icon and
 * dark text.
 */
package com.cyrovel.kuaifan.gl.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCInit;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.model.LangModel;
import com.cyrovel.kuaifan.gl.utils.SPUtil;

import java.util.List;

public class LangAdapter extends BaseAdapter {

    private List<LangModel> data;
    private LayoutInflater inflater;
    private Context context;

    public LangAdapter(List<LangModel> data) {
        this.data = data;
        // The inflater is built from the context returned by GTCInit.getContext(), not from a
        // constructor argument.
        this.context = GTCInit.getContext();
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return data==null? 0:data.size();
    }

    @Override
    public LangModel getItem(int i) {
        return data==null?null:data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        LangHolder viewHolder = null;
        // A new row is inflated and its two views cached; a recycled row reuses the holder from
        // its tag.
        if (convertView==null) {
            viewHolder = new LangHolder();
            convertView = inflater.inflate(R.layout.lv_item_language, null);
            viewHolder.iv_left = (ImageView) convertView.findViewById(R.id.iv_left);
            viewHolder.tv_langname = (TextView) convertView.findViewById(R.id.tv_lang);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LangHolder) convertView.getTag();
        }
        LangModel lm = getItem(i);
        viewHolder.tv_langname.setText(lm.getLangName());
        // The stored key is read on every bind, so after it changes a notifyDataSetChanged call is
        // enough to move the mark.
        String lang = SPUtil.getString("key.lang");
        if (lm.getLangKey().equals(lang)) {
            viewHolder.iv_left.setImageResource(R.drawable.lang_choice_select);
            viewHolder.tv_langname.setTextColor(Color.parseColor("#01a4ff"));
        } else {
            viewHolder.iv_left.setImageResource(R.drawable.lang_choice_normal);
            viewHolder.tv_langname.setTextColor(Color.parseColor("#333333"));
        }
        return convertView;
    }

    private class LangHolder {
        private ImageView iv_left;
        private TextView tv_langname;
    }
}
