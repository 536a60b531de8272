/*
 * Binds an outgoing chat message to a right-aligned row. The row shows an optional timestamp, a
 * send-status indicator and either text or an image. The status switch toggles a progress bar and
 * a failure icon, and tapping that icon reports the message to the adapter. An image with no
 * message text is drawn from its base64 bitmap, which is the state InputView.sendImage creates.
 * Otherwise the image loads from the text as a source.
 */
package com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.holder;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.ChatAdapter;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.utils.GlideRoundTransform;
import com.cyrovel.kuaifan.gl.cscenter.utils.Utils;
import com.bumptech.glide.Glide;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;

import java.io.ByteArrayOutputStream;

public class RightViewHolder extends BaseViewHolder<IMessage> {
    String TAG = "RightViewHolder";

    private final TextView timeLabel;
    private final ImageView headImage;
    private final TextView contentLabel;
    private final ImageView contentImage;
    private final LinearLayout textLayout;
    /**
     * Shown only while the message status is SENDING.
     */
    private final ProgressBar pb;

    private ChatAdapter.ItemClickListener itemClickListener;
    /**
     * Shown only for SENDFAILED. Its click listener passes the message to onSendFailClick.
     */
    private final ImageView iv_failed;

    public RightViewHolder(ViewGroup parent, ChatAdapter.ItemClickListener itemClickListener) {
        super(parent, R.layout.layout_right);
        this.itemClickListener = itemClickListener;
        timeLabel = (TextView) itemView.findViewById(R.id.chat_item_date);
        headImage = (ImageView) itemView.findViewById(R.id.chat_item_header);
        contentLabel = (TextView) itemView.findViewById(R.id.chat_item_content_text);
        contentImage = (ImageView) itemView.findViewById(R.id.chat_item_content_image);
        textLayout = (LinearLayout) itemView.findViewById(R.id.chat_item_layout_content);
        pb = (ProgressBar) itemView.findViewById(R.id.chat_item_progress);
        iv_failed = (ImageView) itemView.findViewById(R.id.chat_item_fail);
    }

    @Override
    public void setData(final IMessage data) {
        if (data.isShowTime()) {
            timeLabel.setVisibility(View.VISIBLE);
            timeLabel.setText(data.getMsgTime());
        } else {
            timeLabel.setVisibility(View.GONE);
        }
        IMessage.MessageStatus msgStatus = data.getMsgStatus();
        // A switch on an enum needs a non-null value, so getMsgStatus() must not return null here.
        switch (msgStatus){
            case SENDING:
                iv_failed.setVisibility(View.GONE);
                pb.setVisibility(View.VISIBLE);
                break;
            case SENDSUCCEED:
                iv_failed.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
                break;
            case SENDFAILED:
                iv_failed.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);
                // The lambda captures this binding's message and reads the position at click time,
                // so the adapter gets both the model and its current row.
                iv_failed.setOnClickListener(view -> itemClickListener.onSendFailClick(data,getDataPosition()));
                break;
        }
        // Text rows toggle the whole textLayout rather than only the label, so that the bubble
        // container disappears for image rows.
        if (data.getMsgType() == IMessage.MessageType.SEND_TEXT) {
            textLayout.setVisibility(View.VISIBLE);
            contentLabel.setText(data.getMessageText());
            contentImage.setVisibility(View.GONE);
        }else if(data.getMsgType() == IMessage.MessageType.SEND_IMAGE){
            textLayout.setVisibility(View.GONE);
            contentImage.setVisibility(View.VISIBLE);
            // InputView.sendImage fills the bitmap, path and base64 fields but no message text. A
            // freshly sent image therefore takes this branch and is drawn from its base64 data.
            if(TextUtils.isEmpty(data.getMessageText())){
                // The base64 string is decoded into a Bitmap and then written out as PNG bytes, so
                // Glide can load it from a byte array. PNG is lossless, so the quality value 100
                // has no effect on the output.
                Bitmap bitmap = Utils.base64ToBitmap(data.getBitmapBase64());
                ByteArrayOutputStream baos=new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte [] bytes=baos.toByteArray();

                Glide.with(getContext()).load(bytes).dontAnimate().fitCenter()
                        .transform(new GlideRoundTransform(getContext(),10)).override(250, 250).into(contentImage);
            }else {
                // The drawable already in the view is kept as placeholder, and dontAnimate skips
                // the crossfade. Whatever the view currently shows stays on screen until the
                // remote image arrives.
                Glide.with(getContext()).load(data.getMessageText()).dontAnimate().fitCenter().placeholder(contentImage.getDrawable())
                        .transform(new GlideRoundTransform(getContext(),10)).override(250, 250).into(contentImage);
                // The tap listener is set only in this branch, so images drawn from base64 data
                // get no new listener here.
                contentImage.setOnClickListener(view -> itemClickListener.onImageClick(contentImage, getDataPosition()));
            }
        }else {
            // For other message types only an error is logged. The content views keep their
            // previous state.
            Log.e("RightLayout", "位置类型消息");
        }
    }
}
