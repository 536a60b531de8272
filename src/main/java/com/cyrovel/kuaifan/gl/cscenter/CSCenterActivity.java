package com.cyrovel.kuaifan.gl.cscenter;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;
import com.cyrovel.kuaifan.gl.activity.parent.BaseActivity;
import com.cyrovel.kuaifan.gl.cscenter.chatui.adapter.ChatAdapter;
import com.cyrovel.kuaifan.gl.cscenter.chatui.input.InputView;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.IMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.ImageMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.model.TextMessage;
import com.cyrovel.kuaifan.gl.cscenter.chatui.utils.ChatUtils;
import com.cyrovel.kuaifan.gl.cscenter.dao.DBMessageModelDao;
import com.cyrovel.kuaifan.gl.cscenter.db.DbUtil;
import com.cyrovel.kuaifan.gl.cscenter.https.close.IClose;
import com.cyrovel.kuaifan.gl.cscenter.https.receive.IReceive;
import com.cyrovel.kuaifan.gl.cscenter.https.receive.ReceiveCallBack;
import com.cyrovel.kuaifan.gl.cscenter.https.send.ISend;
import com.cyrovel.kuaifan.gl.cscenter.https.send.SendCallBack;
import com.cyrovel.kuaifan.gl.cscenter.model.DBMessageModel;
import com.cyrovel.kuaifan.gl.cscenter.utils.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat with the service desk (extras "chartid" and "kfname"). Messages that the reply bar posts
 * on EventBus are shown and stored, earlier ones come from the chat database (each opening of the
 * chat gets a new chat id from the server, so all stored messages are shown), and the agent's new
 * messages are fetched every few seconds. Leaving the screen closes the chat.
 */
public class CSCenterActivity extends BaseActivity {

    private static final String TAG = "CSCenterActivity";
    /** Pause between two fetches of new agent messages, in ms. */
    private static final long RECEIVE_INTERVAL = 3000;

    private String chartId;
    private String kfName;
    /** Log id of the newest agent message; the server answers with the ones after it. */
    private String lastLogId = "0";
    private boolean closed = false;

    private final List<IMessage> messages = new ArrayList<>();
    /** The stored row of each message in the list. */
    private final Map<IMessage, DBMessageModel> rows = new IdentityHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView tv_back;
    private RecyclerView recyclerView;
    private ChatAdapter adapter;
    private InputView inputView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        chartId = getIntent().getStringExtra("chartid");
        kfName = getIntent().getStringExtra("kfname");

        inputView = findViewById(R.id.chat_input);
        inputView.setChartId(chartId);
        tv_back = findViewById(R.id.chat_back);
        tv_back.setOnClickListener(view -> {
            View focus = getCurrentFocus();
            if (focus != null) {
                inputView.hideKeyBoard(focus);
            }
            finish();
        });
        TextView tv_title = findViewById(R.id.chat_title);
        tv_title.setText(kfName);
        changeLanguageEvent();

        recyclerView = findViewById(R.id.chat_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(messages, itemClickListener);
        recyclerView.setAdapter(adapter);

        loadHistory();
        handler.post(receiveRunnable);
    }

    @Override
    protected void changeLanguageEvent() {
        tv_back.setText(GTCLang.getString("lan_a3"));
        TextView bt_send = findViewById(R.id.bt_send);
        bt_send.setText(GTCLang.getString("lan_chat_send"));
    }

    /**
     * A message posted by the reply bar: new ones are added and stored, known ones (the same
     * object, e.g. after its send ended) are redrawn and their row updated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(IMessage message) {
        showMessage(message);
    }

    private void showMessage(IMessage message) {
        if (TextUtils.isEmpty(message.getChartId())) {
            message.setChartId(chartId);
        }
        DBMessageModel row = rows.get(message);
        if (row == null) {
            row = new DBMessageModel();
            fillRow(row, message);
            DbUtil.getMessageHelper().save(row);
            rows.put(message, row);
            messages.add(message);
            adapter.notifyItemInserted(messages.size() - 1);
            recyclerView.scrollToPosition(messages.size() - 1);
        } else {
            fillRow(row, message);
            DbUtil.getMessageHelper().update(row);
            adapter.notifyItemChanged(messages.indexOf(message));
        }
    }

    /** Shows the stored messages, oldest first. */
    private void loadHistory() {
        List<DBMessageModel> stored = DbUtil.getMessageHelper().query("ORDER BY "
                + DBMessageModelDao.Properties.Id.columnName);
        for (DBMessageModel row : stored) {
            IMessage message = toMessage(row);
            messages.add(message);
            rows.put(message, row);
            if (message.getMsgDirection() == IMessage.MessageDirection.MSG_LEFT
                    && TextUtils.equals(message.getChartId(), chartId)) {
                lastLogId = message.getMsgId();
            }
        }
        adapter.notifyDataSetChanged();
        if (!messages.isEmpty()) {
            recyclerView.scrollToPosition(messages.size() - 1);
        }
    }

    private static void fillRow(DBMessageModel row, IMessage message) {
        row.setChartId(message.getChartId());
        row.setMsgId(message.getMsgId());
        row.setKfName(message.getKfName());
        row.setMsgType(message.getMsgType().name());
        row.setMsgStatus(message.getMsgStatus().name());
        row.setMsgDirection(message.getMsgDirection().name());
        row.setMessageText(message.getMessageText());
        row.setMsgTime(message.getMsgTime());
        row.setShowTime(message.isShowTime());
        row.setBitmapBase64(message.getBitmapBase64());
        row.setImagePath(message instanceof ImageMessage ? ((ImageMessage) message).getImagePath() : null);
    }

    private static IMessage toMessage(DBMessageModel row) {
        IMessage.MessageType type = IMessage.MessageType.valueOf(row.getMsgType());
        IMessage message;
        if (type == IMessage.MessageType.SEND_IMAGE || type == IMessage.MessageType.RECEIVE_IMAGE) {
            ImageMessage image = new ImageMessage();
            image.setImagePath(row.getImagePath());
            message = image;
        } else {
            message = new TextMessage();
        }
        message.setMsgType(type);
        message.setChartId(row.getChartId());
        message.setMsgId(row.getMsgId());
        message.setKfName(row.getKfName());
        message.setMsgDirection(IMessage.MessageDirection.valueOf(row.getMsgDirection()));
        message.setMessageText(row.getMessageText());
        message.setMsgTime(row.getMsgTime());
        message.setShowTime(row.getShowTime());
        message.setBitmapBase64(row.getBitmapBase64());
        IMessage.MessageStatus status = IMessage.MessageStatus.valueOf(row.getMsgStatus());
        // A send cut off by leaving the screen never ends: it shows as failed, to be sent again.
        message.setMsgStatus(status == IMessage.MessageStatus.SENDING ? IMessage.MessageStatus.SENDFAILED : status);
        return message;
    }

    private final Runnable receiveRunnable = () -> new IReceive(new ReceiveCallBack() {
        /**
         * The reply's "list" holds the agent's messages after lastLogId (with "0", those of the
         * user's open chat), oldest first: {"logid", "msgtype" ("1" text, "2" image URL),
         * "content", "time"}.
         */
        @Override
        public void receiveSuccess(String result) {
            try {
                JSONArray list = new JSONObject(result).optJSONArray("list");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    showMessage(receivedMessage(item));
                    lastLogId = item.getString("logid");
                }
            } catch (JSONException e) {
                Log.e(TAG, "receive: " + e.getMessage());
            }
            scheduleReceive();
        }

        @Override
        public void receiveFailed(String error) {
            Log.e(TAG, "receive failed: " + error);
            scheduleReceive();
        }
    }).receive(lastLogId);

    private void scheduleReceive() {
        if (!closed) {
            handler.postDelayed(receiveRunnable, RECEIVE_INTERVAL);
        }
    }

    private IMessage receivedMessage(JSONObject item) throws JSONException {
        boolean image = "2".equals(item.optString("msgtype"));
        IMessage message = image ? new ImageMessage() : new TextMessage();
        message.setMsgType(image ? IMessage.MessageType.RECEIVE_IMAGE : IMessage.MessageType.RECEIVE_TEXT);
        message.setMsgDirection(IMessage.MessageDirection.MSG_LEFT);
        message.setMsgStatus(IMessage.MessageStatus.SENDSUCCEED);
        message.setMsgId(item.getString("logid"));
        message.setChartId(chartId);
        message.setKfName(kfName);
        message.setShowTime(true);
        message.setMsgTime(item.optString("time", ChatUtils.DateToString(new Date())));
        message.setMessageText(item.getString("content"));
        return message;
    }

    private final ChatAdapter.ItemClickListener itemClickListener = new ChatAdapter.ItemClickListener() {
        @Override
        public void onImageClick(ImageView view, int position) {
            // The image as the list shows it, full screen; a tap closes it.
            Dialog dialog = new Dialog(CSCenterActivity.this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView image = new ImageView(CSCenterActivity.this);
            image.setImageDrawable(view.getDrawable());
            image.setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(image);
            dialog.show();
        }

        @Override
        public void onSendFailClick(IMessage message, int position) {
            resend(message);
        }
    };

    /** Sends a failed message again, as the reply bar sent it, into the chat now open. */
    private void resend(IMessage message) {
        message.setChartId(chartId);
        message.setMsgStatus(IMessage.MessageStatus.SENDING);
        showMessage(message);
        ISend sender = new ISend(sendCallBack);
        sender.setMessageModel(message);
        if (message.getMsgType() == IMessage.MessageType.SEND_IMAGE) {
            String imagePath = ((ImageMessage) message).getImagePath();
            sender.sendImage(message.getChartId(), Utils.getMimeType(imagePath) + message.getBitmapBase64());
        } else {
            String content = message.getMessageText();
            try {
                content = URLEncoder.encode(content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "encode: " + e.getMessage());
            }
            sender.send(content, message.getChartId(), "1");
        }
    }

    private final SendCallBack sendCallBack = new SendCallBack() {
        @Override
        public void sendSuccess(IMessage messageModel) {
            showMessage(messageModel);
        }

        @Override
        public void sendFailed(IMessage messageModel) {
            showMessage(messageModel);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == InputView.PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String path = imagePath(data.getData());
            if (path != null) {
                inputView.sendImage(path);
            }
        }
    }

    /** File path of a picked image: a file URI's path, or the media store's DATA column. */
    private String imagePath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(projection[0])) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onDestroy() {
        closed = true;
        handler.removeCallbacks(receiveRunnable);
        new IClose(() -> Log.i(TAG, "chat " + chartId + " closed")).close(chartId);
        super.onDestroy();
    }
}
