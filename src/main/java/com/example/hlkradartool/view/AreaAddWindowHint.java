package com.example.hlkradartool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.hlkradartool.R;

/**
 * Message dialog with an optional title and cancel and confirm buttons; both notify the listener
 * and then dismiss. With isToast the cancel button is hidden. An empty label keeps the layout's
 * text. The other hint dialogs of this package are this dialog with their own listener type.
 */
public class AreaAddWindowHint extends Dialog implements android.view.View.OnClickListener {
    protected PeriodListener listener;

    private Button confirmBtn, cancelBtn;
    private TextView titleTv, dialogMsg;
    private String strMsg, strTitle, strCancel, strConfirm;
    private boolean isToast;

    //自定义主题及布局的构造方法
    public AreaAddWindowHint(Context context, int theme, String strMsg, PeriodListener listener, String strTitle,
                             boolean isToast, String strCancel, String strConfirm) {
        super(context, theme);
        this.strMsg = strMsg;
        this.listener = listener;
        this.strTitle = strTitle;
        this.isToast = isToast;
        this.strCancel = strCancel;
        this.strConfirm = strConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_hint);

        titleTv = findViewById(R.id.dialog_title);
        dialogMsg = findViewById(R.id.dialog_msg);
        confirmBtn = findViewById(R.id.confirm_btn);
        cancelBtn = findViewById(R.id.cancel_btn);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        updateViews();
    }

    private void updateViews() {
        titleTv.setText(strTitle);
        titleTv.setVisibility(strTitle.equals("") ? View.GONE : View.VISIBLE);
        dialogMsg.setText(strMsg);
        cancelBtn.setVisibility(isToast ? View.GONE : View.VISIBLE);
        if (!strCancel.equals("")) {
            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equals("")) {
            confirmBtn.setText(strConfirm);
        }
    }

    public void setMsgAndShow(String strMsg, PeriodListener listener, boolean isToast, String strCancel, String strConfirm) {
        this.strMsg = strMsg;
        this.listener = listener;
        this.isToast = isToast;
        this.strCancel = strCancel;
        this.strConfirm = strConfirm;
        // The first show runs onCreate; afterwards the views exist and are updated here.
        if (!isShowing()) {
            show();
        }
        updateViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                if (listener != null) {
                    listener.cancelListener();
                }
                dismiss();
                break;
            case R.id.confirm_btn:
                if (listener != null) {
                    listener.refreshListener();
                }
                dismiss();
                break;
        }
    }

    //定义一个接口类
    public interface PeriodListener {
        void refreshListener(); //确定
        void cancelListener();
    }
}
