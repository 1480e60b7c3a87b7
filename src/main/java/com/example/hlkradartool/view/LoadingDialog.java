/*
 * Stores the message first, so onCreate can apply it on the first show and showAndMsg can replace
 * it later.
 */
package com.example.hlkradartool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.example.hlkradartool.R;

/**
 * Progress dialog with a message line.
 */
public class LoadingDialog extends Dialog {
    private TextView tvMsg;
    private String strMsg = "";

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        tvMsg = findViewById(R.id.tvMsg);
        tvMsg.setText(strMsg);
    }

    public void showAndMsg(String strMsg) {
        this.strMsg = strMsg;
        if (!isShowing()) {
            show();
        }
        // show runs onCreate synchronously on the first call, so tvMsg is already found here in
        // either case.
        tvMsg.setText(strMsg);
    }
}
