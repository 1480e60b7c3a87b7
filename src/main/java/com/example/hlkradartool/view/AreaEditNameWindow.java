/*
 * A dialog that cannot be cancelled from outside and lets the user edit a name. The name passed to
 * the constructor is shown in the field first, and PeriodListener receives either the trimmed text
 * or a cancel. The setMsgAndShow overloads can run before the views exist. They store the
 * listener, the cancel-hiding flag and the button labels in fields, and onCreate applies those
 * fields when the first show() builds the layout. Later calls update the views directly.
 */
package com.example.hlkradartool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.hlkradartool.R;

public class AreaEditNameWindow extends Dialog implements android.view.View.OnClickListener  {
    private Context context;
    private PeriodListener listener;

    private Button confirmBtn, cancelBtn;
    /**
     * An empty string keeps the button's text from the layout. onCreate only overrides a label
     * that is not empty.
     */
    private String strCancel = "", strConfirm = "";
    /**
     * When true, the cancel button is hidden, so confirm is the only way to close or answer the
     * dialog.
     */
    private boolean isToast = false;

    private EditText etName;
    private String name = "";

    public AreaEditNameWindow(Context context) {
        super(context);
        this.context = context;
    }

    //自定义主题及布局的构造方法
    public AreaEditNameWindow(Context context, int theme, PeriodListener listener,String name) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_edit_name);

        confirmBtn = findViewById(R.id.confirm_btn);
        cancelBtn = findViewById(R.id.cancel_btn);

        etName = findViewById(R.id.etName);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        // This repeats setMsgAndShow's visibility logic because a call made before the first show
        // finds cancelBtn null and only stores the flag.
        if (isToast) {
            cancelBtn.setVisibility(View.GONE);
        } else {
            cancelBtn.setVisibility(View.VISIBLE);
        }

        if (!strCancel.equalsIgnoreCase("")) {
            cancelBtn.setText(strCancel);
        }
        if (!strConfirm.equalsIgnoreCase("")) {
            confirmBtn.setText(strConfirm);
        }

        // The back key and taps outside the dialog do nothing, so the dialog only reacts to the
        // two buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // An empty name leaves the field as the layout defines it; any other value pre-fills it
        // for editing.
        if (!name.equals("")) {
            etName.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                if (listener != null){
                    listener.cancelListener();
                }
                dismiss();
                break;
            // Confirm passes the trimmed text, so "  Hall " arrives as "Hall". Unlike cancel, it
            // does not call dismiss(), so the dialog stays open until the listener or caller
            // closes it.
            case R.id.confirm_btn:
                if (listener != null){
                    listener.refreshListener(etName.getText().toString().trim());
                }
                break;

        }

    }

    //定义一个接口类
    public interface PeriodListener {
        void refreshListener(String name); //刷新数据
        void cancelListener();
    }

    /**
     * Setting the fields before show() matters, because on the first show onCreate runs and reads
     * isToast to set the cancel button's visibility.
     */
    public void setMsgAndShow(PeriodListener listener, boolean isToast) {
        this.listener = listener;
        this.isToast = isToast;
        if (cancelBtn!=null){
            if (isToast) {
                cancelBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }

        if (!isShowing()){
            show();
        }

    }

    /**
     * When the views already exist, the labels are set even if they are empty, unlike onCreate,
     * which skips empty labels.
     */
    public void setMsgAndShow(PeriodListener listener, boolean isToast, String strCancel, String strConfirm) {
        this.listener = listener;
        this.isToast = isToast;
        this.strCancel = strCancel;
        this.strConfirm = strConfirm;

        if (cancelBtn!=null){
            cancelBtn.setText(strCancel);
            confirmBtn.setText(strConfirm);
            if (isToast) {
                cancelBtn.setVisibility(View.GONE);
            } else {
                cancelBtn.setVisibility(View.VISIBLE);
            }
        }
        if (!isShowing()){
            show();
        }

    }


}
