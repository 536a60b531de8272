package com.cyrovel.kuaifan.gl.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.GTCLang;
import com.cyrovel.kuaifan.gl.R;

/**
 * Alert dialog with a title, a message, a cancel and an OK button. The views exist from the
 * constructor on, so every setter works before and after show(). Until a button is set, OK and
 * cancel both only close the dialog.
 */
public class AlertView extends Dialog {

    private final TextView tvTitle;
    private final TextView tvMessage;
    private final Button btnCancel;
    private final Button btnOk;

    public AlertView(Context context) {
        super(context, R.style.widget_dialog);
        setContentView(R.layout.widget_alert_view);
        tvTitle = findViewById(R.id.widget_alert_title);
        tvMessage = findViewById(R.id.widget_alert_message);
        btnCancel = findViewById(R.id.widget_alert_cancel);
        btnOk = findViewById(R.id.widget_alert_ok);
        setBtn_cancel(v -> dismiss(), null);
        setBtn_ok(null, null);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        tvTitle.setText(title);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    /**
     * A null listener removes the cancel button; otherwise it is shown with the given text
     * (the pack's "cancel" text when empty) and calls the listener.
     */
    public void setBtn_cancel(View.OnClickListener listener, String text) {
        if (listener == null) {
            btnCancel.setVisibility(View.GONE);
            btnCancel.setOnClickListener(null);
            return;
        }
        btnCancel.setText(TextUtils.isEmpty(text) ? GTCLang.getString("lan_b3") : text);
        btnCancel.setOnClickListener(listener);
        btnCancel.setVisibility(View.VISIBLE);
    }

    /**
     * OK button with the given text (the pack's "OK" text when empty). A null listener makes
     * it only close the dialog.
     */
    public void setBtn_ok(View.OnClickListener listener, String text) {
        btnOk.setText(TextUtils.isEmpty(text) ? GTCLang.getString("lan_a34") : text);
        btnOk.setOnClickListener(listener != null ? listener : v -> dismiss());
    }
}
