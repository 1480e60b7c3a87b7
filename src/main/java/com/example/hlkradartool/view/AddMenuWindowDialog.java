/*
 * Builds a menu dialog: the constructor only stores the entries and title, onCreate inflates one
 * TextView row per entry into llMenu, and a row's click reports its position and closes the
 * dialog. The listener field is read at click time, so setListener works before or after show.
 */
package com.example.hlkradartool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.hlkradartool.R;

import java.util.List;

/**
 * Menu dialog: a title and one row per entry; tapping a row passes its index to the listener and
 * dismisses.
 */
public class AddMenuWindowDialog extends Dialog {
    private PeriodListener listener;
    private List<String> dataList;
    private String strTitle;

    public AddMenuWindowDialog(Context context, int theme, List<String> dataList, String strTitle) {
        super(context, theme);
        this.dataList = dataList;
        this.strTitle = strTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_add_menu);
        ((TextView) findViewById(R.id.dialog_title)).setText(strTitle);
        LinearLayout llMenu = findViewById(R.id.llMenu);
        for (int i = 0; i < dataList.size(); i++) {
            // A final copy per iteration gives each click handler its own position, so the third
            // row reports 2.
            final int index = i;
            // With attachToRoot false, llMenu's layout params apply to the row while addView below
            // adds it exactly once.
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.item_add_menu, llMenu, false);
            textView.setText(dataList.get(i));
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the click still dismisses.
                    if (listener != null) {
                        listener.refreshListener(index);
                    }
                    dismiss();
                }
            });
            llMenu.addView(textView);
        }
    }

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }

    public interface PeriodListener {
        void refreshListener(int index);
    }
}
