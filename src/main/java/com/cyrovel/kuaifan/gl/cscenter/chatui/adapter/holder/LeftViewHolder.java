/*
 * Binds an incoming chat message to a left-aligned row for a RecyclerView list. The row shows an
 * optional timestamp, then either the message text or an image loaded with Glide from the message
 * text. Taps on the image go to the adapter's ItemClickListener, together with the row's position.
 */
package com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.cscenter.ChatInit;
import com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.ChatAdapter;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.utils.GlideRoundTransform;
import com.cyrovel.kuaifan.gl.cscenter.chatui.widget.ImageViewPlus;
import com.bumptech.glide.Glide;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;

public class LeftViewHolder extends BaseViewHolder<IMessage> {
    private final TextView timeLabel;
    private final ImageView headImage;
    private final TextView contentLabel;
    private final ImageViewPlus contentImage;
    private final LinearLayout textLayout;

    /**
     * Supplied by the adapter. It receives image taps from this row.
     */
    private ChatAdapter.ItemClickListener itemClickListener;

    public LeftViewHolder(ViewGroup parent, ChatAdapter.ItemClickListener itemClickListener) {
        // The super constructor inflates layout_left_center into itemView, so the findViewById
        // lookups below must come after it.
        super(parent, R.layout.layout_left_center);
        this.itemClickListener = itemClickListener;
        timeLabel = (TextView) itemView.findViewById(R.id.chat_item_date);
        headImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentLabel = (TextView) itemView.findViewById(R.id.chat_item_content_text);
        contentImage = (ImageViewPlus) itemView.findViewById(R.id.chat_item_content_image);
        textLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_layout_content);
    }

    @Override
    public void setData(IMessage data) {
        // Both branches set visibility because holders are reused across rows; a label shown for
        // one message would otherwise stay visible for the next.
        if (data.isShowTime()) {
            timeLabel.setVisibility(View.VISIBLE);
            timeLabel.setText(data.getMsgTime());
        } else {
            timeLabel.setVisibility(View.GONE);
        }
        // Only RECEIVE_TEXT and RECEIVE_IMAGE are handled. For any other type the content views
        // keep whatever state the previous binding left.
        if(data.getMsgType() == IMessage.MessageType.RECEIVE_TEXT){
            contentLabel.setVisibility(View.VISIBLE);
            contentImage.setVisibility(View.GONE);
            contentLabel.setText(data.getMessageText());
        }else if(data.getMsgType() == IMessage.MessageType.RECEIVE_IMAGE){
            contentLabel.setVisibility(View.GONE);
            contentImage.setVisibility(View.VISIBLE);
            // For image messages the text field holds the image source. Glide fits it centered,
            // shows gotocn_img while loading, rounds the corners with radius 10, and sizes the
            // target to 250 by 250 pixels.
            Glide.with(getContext()).load(data.getMessageText()).fitCenter().placeholder(R.drawable.gotocn_img)
                    .transform(new GlideRoundTransform(ChatInit.getContext(),10)).override(250, 250).into(contentImage);

            // getDataPosition() is read when the tap happens, so the reported position is the
            // row's current one, not the one at bind time.
            contentImage.setOnClickListener(view -> itemClickListener.onImageClick(contentImage, getDataPosition()));

        }
    }


}
