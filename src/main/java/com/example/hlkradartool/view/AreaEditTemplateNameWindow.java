/*
 * A non-cancelable dialog that asks for a new template name and rejects names already in use. When
 * the layout is built, onCreate loads the saved templates from the shared preference
 * "SAVE_TEMPLATE". In that preference, each template is a JSON record and the records are joined
 * by "!%!". On confirm, the trimmed input is checked against those names. A match shows a toast
 * and keeps the dialog open; otherwise the listener receives the name and the dialog closes. The
 * setMsgAndShow overloads store their settings in fields for onCreate, or update the buttons
 * directly once they exist.
 */
package com.example.hlkradartool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.example.hlkradartool.R;
import com.example.hlkradartool.activity.BaseActivity;
import com.example.hlkradartool.dao.Template;
import com.google.gson.Gson;

import java.util.ArrayList;

public class AreaEditTemplateNameWindow extends Dialog implements android.view.View.OnClickListener  {
    private Context context;
    private PeriodListener listener;

    private Button confirmBtn, cancelBtn;
    /**
     * An empty string keeps the layout's label.
     */
    private String strCancel = "", strConfirm = "";
    private boolean isToast = false;

    private EditText etName;
    /**
     * Holds the saved templates, filled by getHistoryTemplate when the views are created; the
     * confirm button checks names against it.
     */
    private ArrayList<Template> templateList = new ArrayList<>();

    public AreaEditTemplateNameWindow(Context context) {
        super(context);
        this.context = context;
    }

    //自定义主题及布局的构造方法
    public AreaEditTemplateNameWindow(Context context, int theme, PeriodListener listener) {
        super(context, theme);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_area_edit_template_name);

        confirmBtn = findViewById(R.id.confirm_btn);
        cancelBtn = findViewById(R.id.cancel_btn);

        etName = findViewById(R.id.etName);

        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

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

        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The list is loaded once the views are built, so the duplicate check uses the templates
        // saved at that moment.
        getHistoryTemplate();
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
            case R.id.confirm_btn:
                // The comparison is exact and case-sensitive, with only the input trimmed. With
                // "Room" saved, " Room " is trimmed to "Room", matches, and is refused, while
                // "room" is accepted.
                for (int k = 0; k < templateList.size(); k++){
                    if (templateList.get(k).getTemplateName().equals(etName.getText().toString().trim())){

                        Toast.makeText(context, context.getString(R.string.gai_moban_mingcheng_chongfu), Toast.LENGTH_LONG).show();
                        // Returning skips both the callback and dismiss(), so the user can correct
                        // the name in the still-open dialog.
                        return;
                    }
                }

                if (listener != null){
                    listener.refreshListener(etName.getText().toString().trim());
                }

                dismiss();
                break;

        }

    }

    //定义一个接口类
    public interface PeriodListener {
        void refreshListener(String name); //刷新数据
        void cancelListener();
    }

    /**
     * The fields are stored before show() because the first show runs onCreate, which reads
     * isToast.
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
     * Once the views exist, the labels are applied as given, even when they are empty.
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

    /**
     * 读取已保存的模板列表
     */
    private void getHistoryTemplate(){
        // The list is cleared first so that loading again does not add the saved templates twice.
        templateList.clear();

        String saveString = BaseActivity.Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE");
        // For example, "{…}!%!{…}" yields two entries, and each entry must parse as JSON into a
        // Template.
        String[] historySave = saveString.split("!%!");
        // When nothing is saved, parsing is skipped entirely and the list stays empty.
        if (!BaseActivity.Companion.getInstance().getStringBySharedPreferences("SAVE_TEMPLATE").equals("")) {
            for (int k = 0; k < historySave.length; k++){
                Template template = new Gson().fromJson(historySave[k], Template.class);
                templateList.add(template);

            }
        }
    }

}
