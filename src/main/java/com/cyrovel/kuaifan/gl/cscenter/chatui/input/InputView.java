/*
 * Provides the chat reply bar: a text field, a send button and an image button, inflated from
 * include_reply_layout. Send builds a TextMessage marked SENDING, posts it on EventBus so the list
 * can show it, then hands it to ISend. The shared SendCallBack posts the model again when sending
 * succeeds or fails. The image button opens the system picker through the host Activity, which
 * must then pass the chosen path to sendImage. Call setChartId before sending, since both paths
 * read chartId when they run.
 */
package com.cyrovel.kuaifan.gl.cscenter.chatui.input;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.cscenter.ChatInit;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.ImageMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.TextMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.utils.ChatUtils;
import com.cyrovel.kuaifan.gl.cscenter.chatui.utils.ImageUtils;
import com.cyrovel.kuaifan.gl.cscenter.https.send.ISend;
import com.cyrovel.kuaifan.gl.cscenter.https.send.SendCallBack;
import com.cyrovel.kuaifan.gl.cscenter.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class InputView extends LinearLayout {

    /**
     * MIME filter for the picker that accepts any image type.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /** Request code under which the image picker is started. */
    public static final int PICK_IMAGE = 3;
    private EditText et_content ;
    /**
     * The constructor casts its Context to Activity, so inflating this view from a non-Activity
     * context throws ClassCastException.
     */
    private Activity context ;
    private TextView bt_send ;
    private ImageView bt_image;
    private InputMethodManager imm;
    /**
     * Conversation id set through setChartId. It stays null until then and is passed to ISend
     * unchanged.
     */
    private String chartId ;
    private final String TAG = "InputView";
    private String msgType ;

    public InputView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        imm = (InputMethodManager) ChatInit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.context = (Activity) context;
        // Passing this as the root attaches the inflated children to this LinearLayout, which the
        // findViewById calls below rely on.
        LayoutInflater.from(context).inflate(R.layout.include_reply_layout,this);
        et_content = (EditText) findViewById(R.id.edit_text);
        bt_image = (ImageView) findViewById(R.id.bt_iamge);
        bt_send = (TextView) findViewById(R.id.bt_send);
        bt_send.setOnClickListener(clickListener);
        bt_image.setOnClickListener(clickListener);
    }



    /**
     * Field initializers run after super() and before the rest of the constructor body, so this
     * listener is already non-null when the constructor registers it.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ISend sender = null ;
            switch (v.getId()){
                case R.id.bt_send:
                    sender = new ISend(sendCallBack);
                    String content = et_content.getText().toString();
                    try {
                        // The server receives the URL-encoded form: "a b&c" becomes "a+b%26c". The
                        // displayed text is decoded back to "a b&c" further down.
                        content = URLEncoder.encode(content,"utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Empty input encodes to an empty string, so nothing is posted or sent.
                    // Whitespace is not trimmed: " " encodes to "+" and is sent.
                    if(TextUtils.isEmpty(content)){
                        return ;
                    }
                    TextMessage msg = new TextMessage();
                    msg.setMsgTime(ChatUtils.DateToString(new Date()));
                    msg.setMsgDirection(IMessage.MessageDirection.MSG_RIGHT);
                    msg.setMsgType(IMessage.MessageType.SEND_TEXT);
                    msg.setShowTime(true);
                    msg.setChartId(chartId);
                    msg.setMsgStatus(IMessage.MessageStatus.SENDING);
                    try {
                        msg.setMessageText(URLDecoder.decode(content,"utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // Posting before the network call puts the SENDING row in the list first; the
                    // callback posts the model again with its outcome.
                    EventBus.getDefault().post(msg);
                    sender.setMessageModel(msg);
                    sender.send(content,chartId,"1");
                    // The field is cleared only after the message has been handed to the sender.
                    et_content.setText("");
                    break;
                case R.id.bt_iamge:
                    Log.e(TAG,"选择图片");
                    Intent innerIntent = new Intent(Intent.ACTION_PICK,
                            null);
                    innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            IMAGE_UNSPECIFIED);
                    // The picker result goes to the host Activity under PICK_IMAGE, not to
                    // this view.
                    context.startActivityForResult(innerIntent, PICK_IMAGE);
            }
        }
    };

    /**
     * currentFocus must be non-null. Its window token identifies the window whose keyboard is
     * hidden.
     */
    public void hideKeyBoard(View currentFocus){
        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    public void setChartId(String chartId) {
        this.chartId = chartId;
    }


    /**
     * Success and failure both make the same EventBus post, so subscribers must read the outcome
     * from the model itself.
     */
    private SendCallBack sendCallBack = new SendCallBack() {
        @Override
        public void sendSuccess(IMessage model) {
            EventBus.getDefault().post(model);
        }

        @Override
        public void sendFailed(IMessage model) {
            EventBus.getDefault().post(model);
        }
    };

    /**
     * Expects a local image path from the picker result. The image is compressed, base64-encoded
     * and stored on the message with no message text, which makes RightViewHolder draw it from the
     * base64 data.
     */
    public void sendImage(String selectedImage) {
        Bitmap bitmap = ImageUtils.compressImage(selectedImage);
        String bitmapString = Utils.bitmapToString(bitmap);
        ImageMessage message = new ImageMessage();
        message.setMsgTime(ChatUtils.DateToString(new Date()));
        message.setMsgDirection(IMessage.MessageDirection.MSG_RIGHT);
        message.setMsgType(IMessage.MessageType.SEND_IMAGE);
        message.setShowTime(true);
        message.setMsgStatus(IMessage.MessageStatus.SENDING);
        message.setBitmap(bitmap);
        message.setImagePath(selectedImage);
        message.setBitmapBase64(bitmapString);
        EventBus.getDefault().post(message);

        ISend sender = new ISend(sendCallBack);
        sender.setMessageModel(message);
        // The value from getMimeType is joined directly to the base64 string; no separator is
        // added here.
        sender.sendImage(chartId, Utils.getMimeType(selectedImage) + bitmapString);
    }

}
