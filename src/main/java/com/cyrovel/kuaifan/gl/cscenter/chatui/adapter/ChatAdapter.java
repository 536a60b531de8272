package com.cyrovel.kuaifan.gl.cscenter.chatui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.holder.LeftViewHolder;
import com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.holder.RightViewHolder;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.jude.easyrecyclerview.adapter.BaseViewHolder;

import java.util.List;

/**
 * Chat list: received messages on the left, sent ones on the right.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseViewHolder<IMessage>> {

    public interface ItemClickListener {

        void onImageClick(ImageView view, int position);

        /** A tap on the fail icon of a message whose send failed. */
        void onSendFailClick(IMessage message, int position);
    }

    private static final int TYPE_LEFT = 0;
    private static final int TYPE_RIGHT = 1;

    private final List<IMessage> messages;
    private final ItemClickListener itemClickListener;

    public ChatAdapter(List<IMessage> messages, ItemClickListener itemClickListener) {
        this.messages = messages;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        IMessage.MessageType type = messages.get(position).getMsgType();
        if (type == IMessage.MessageType.RECEIVE_TEXT || type == IMessage.MessageType.RECEIVE_IMAGE) {
            return TYPE_LEFT;
        }
        return TYPE_RIGHT;
    }

    @Override
    public BaseViewHolder<IMessage> onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LEFT) {
            return new LeftViewHolder(parent, itemClickListener);
        }
        return new RightViewHolder(parent, itemClickListener);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<IMessage> holder, int position) {
        holder.setData(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
}
