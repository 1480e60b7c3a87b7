/*
 * Passes an empty title to the hint dialog, so the title view is hidden; its PeriodListener adds
 * no methods to the base interface.
 */
package com.example.hlkradartool.view;

import android.content.Context;

/**
 * Yes/no question dialog (delete, apply, restart), without a title.
 */
public class AreaAddWindowAddDevice extends AreaAddWindowHint {

    public AreaAddWindowAddDevice(Context context, int theme, String strMsg, PeriodListener listener,
                                  boolean isToast, String strCancel, String strConfirm) {
        super(context, theme, strMsg, listener, "", isToast, strCancel, strConfirm);
    }

    public interface PeriodListener extends AreaAddWindowHint.PeriodListener {
    }
}
