package com.cyrovel.kuaifan.gl.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cyrovel.kuaifan.gl.R;

/**
 * Waiting dialog: a spinner and a message. The message can be changed while it shows.
 */
public class Loading extends Dialog {

    private final TextView tvMessage;

    public Loading(Context context) {
        super(context, R.style.widget_dialog);
        setContentView(R.layout.widget_loading);
        tvMessage = findViewById(R.id.widget_loading_message);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }
}
