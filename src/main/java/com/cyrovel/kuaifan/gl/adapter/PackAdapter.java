/*
 * Binds purchase packs to list rows, showing the translated name and content, a validity and price
 * line, and a checked or unchecked style taken from each pack's isSelect flag. Tapping a row
 * passes its position to the ChoicePackInterface, and setData swaps the list and redraws. getView
 * stores the current row's holder in a field that notifyState then styles, so the two must run in
 * that order.
 */
package com.cyrovel.kuaifan.gl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.impl.ChoicePackInterface;
import com.cyrovel.kuaifan.gl.model.Pack;

import java.util.List;

public class PackAdapter extends BaseAdapter{
    private Context context;
    private List<Pack> data;
    private LayoutInflater inflater;
    /**
     * Set by getView for the row being bound and read by notifyState, so it refers only to the
     * last bound row.
     */
    private ViewHolder holder = null;
    private ChoicePackInterface packInterface;
    public PackAdapter(Context context, List<Pack> packs, ChoicePackInterface packInterface) {
        this.context = context;
        this.data = packs;
        this.inflater = LayoutInflater.from(context);
        this.packInterface = packInterface;
    }

    /**
     * Replaces the list by reference and rebinds every visible row.
     */
    public void setData(List<Pack> packs) {
        this.data = packs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // There is no null check, so data must be non-null from the constructor or from setData.
        return data.size();
    }

    @Override
    public Pack getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_pack, null);
            holder = new ViewHolder();
            holder.iv_chack = convertView.findViewById(R.id.iv_chack);
            holder.tv_top = convertView.findViewById(R.id.tv_top);
            holder.tv_right = convertView.findViewById(R.id.tv_right);
            holder.tv_tip = convertView.findViewById(R.id.tv_tip);
            holder.rl_item_pack = convertView.findViewById(R.id.rl_item_pack);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Pack pack = getItem(i);
        holder.tv_top.setText(GTCLang.getValWithLanguage(pack.getPackName()));
        holder.tv_right.setText(GTCLang.getValWithLanguage(pack.getContent()));
        // With packTime 30 and money_usd 9.99 this reads 有效期30天,$9.99; unlike the name and
        // content, this text is not passed through GTCLang.
        holder.tv_tip.setText("有效期" + pack.getPackTime() + "天,$" + pack.getMoney_usd());
        // Styling is applied on every bind because a recycled row keeps the previous row's look.
        if (pack.isSelect()) {
            notifyState(true);
        }else {
            notifyState(false);
        }
        // The listener is replaced on each bind so a recycled row reports its current position,
        // not the one it was created for.
        holder.rl_item_pack.setOnClickListener(view1 -> {
            packInterface.choicePack(i);
        });
        return convertView;
    }

    /**
     * Styles the holder field, so it affects whichever row getView assigned last; a selected row
     * gets select05 with list_pack_select, the others select04 with list_pack_no.
     */
    private void notifyState(boolean isCheck) {
        if (isCheck) {
            holder.iv_chack.setImageResource(R.mipmap.select05);
            holder.rl_item_pack.setBackground(context.getResources().getDrawable(R.drawable.list_pack_select));
            holder.tv_tip.setBackground(context.getResources().getDrawable(R.drawable.shape_pack));
        }else {
            holder.iv_chack.setImageResource(R.mipmap.select04);
            holder.rl_item_pack.setBackground(context.getResources().getDrawable(R.drawable.list_pack_no));
            holder.tv_tip.setBackground(context.getResources().getDrawable(R.drawable.shape_pack_select));
        }
    }

    private class ViewHolder {
        ImageView iv_chack;
        TextView tv_top;
        TextView tv_right, tv_tip;
        RelativeLayout rl_item_pack;
    }
}
