/*
 * A non-cancelable hint dialog that shows a message with confirm and cancel buttons. Each button
 * notifies PeriodListener through its own method, which takes no arguments, and then closes the
 * dialog. updateMsgAndShow stores the message before calling show(). On the first show, onCreate
 * puts the stored message into the text view; on later calls the text view exists and is updated
 * directly.
 */
package com.example.hlkradartool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.example.hlkradartool.R;

public class AreaExperienceWindowHint extends Dialog implements android.view.View.OnClickListener  {
    private Context context;
    private PeriodListener listener;

    private Button confirmBtn, cancelBtn;
    /**
     * An empty string keeps the layout's label, because onCreate only overrides labels that are
     * not empty.
     */
    private String strCancel = "", strConfirm = "";
    private TextView titleTv, dialogMsg;

    /**
     * A null value keeps the message text from the layout.
     */
    private String strDialogMsg;
    private View view1;

    public AreaExperienceWindowHint(Context context) {
        super(context);
        this.context = context;
    }

    //自定义主题及布局的构造方法
    public AreaExperienceWindowHint(Context context, int theme, PeriodListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_experience_hint);

        view1 = findViewById(R.id.view1);

        confirmBtn = findViewById(R.id.confirm_btn);
        cancelBtn = findViewById(R.id.cancel_btn);

        titleTv = findViewById(R.id.dialog_title);

        dialogMsg = findViewById(R.id.dialog_msg);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);



        if (!strCancel.equalsIgnoreCase("")) {
            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equalsIgnoreCase("")) {
            confirmBtn.setText(strConfirm);
        }


        // The back key and taps outside are ignored, so the dialog only closes through its
        // buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (strDialogMsg!=null){
            dialogMsg.setText(strDialogMsg);
        }

    }


    /**
     * The message is stored before show() so that the onCreate triggered by a first show can read
     * it. The null check then covers the case where the text view is not built yet.
     */
    public void updateMsgAndShow(String dialogMsg) {
        this.strDialogMsg = dialogMsg;

        if (!isShowing()){
            show();
        }

        if (this.dialogMsg!=null){
            this.dialogMsg.setText(strDialogMsg);
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons notify the listener first and then dismiss, so the dialog is closed
        // whichever choice is made.
        switch (v.getId()) {
            case R.id.cancel_btn:
                if (listener != null){
                    listener.cancelListener();
                }
                dismiss();
                break;
            case R.id.confirm_btn:
                if (listener != null){
                    listener.refreshListener();
                }
                dismiss();
                break;

        }

    }

    //定义一个接口类
    public interface PeriodListener {
        void refreshListener(); //刷新数据
        void cancelListener();
    }
}
