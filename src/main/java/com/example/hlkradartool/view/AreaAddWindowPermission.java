package com.example.hlkradartool.view;

import android.content.Context;

/**
 * First-run policy dialog: the policy text with disagree (cancel) and agree (confirm) buttons.
 */
public class AreaAddWindowPermission extends AreaAddWindowHint {

    public AreaAddWindowPermission(Context context, int theme, String strMsg, PeriodListener listener, String strTitle,
                                   boolean isToast, String strCancel, String strConfirm) {
        super(context, theme, strMsg, listener, strTitle, isToast, strCancel, strConfirm);
    }

    public interface PeriodListener extends AreaAddWindowHint.PeriodListener {
    }
}
