package com.example.hlkradartool.view;

import android.content.Context;

import com.example.hlkradartool.R;

/**
 * Result dialog: a message alone with OK, or a message whose confirm button the caller labels
 * (e.g. "Restart now") next to cancel.
 */
public class AreaConfirmWindowHint extends AreaAddWindowHint {

    public AreaConfirmWindowHint(Context context, int theme, String strMsg, PeriodListener listener) {
        super(context, theme, strMsg, listener, "", false, "", "");
    }

    public void setMsgAndShow(String strMsg) {
        setMsgAndShow(strMsg, listener, true, "", getContext().getString(R.string.que_ding));
    }

    public void setMsgAndShow(String strMsg, String strConfirm) {
        setMsgAndShow(strMsg, listener, false, "", strConfirm);
    }

    public interface PeriodListener extends AreaAddWindowHint.PeriodListener {
    }
}
