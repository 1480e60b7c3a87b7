package com.example.hlkradartool.view;

import android.content.Context;

/**
 * Asks whether to grant a permission; message, listener and labels come with setMsgAndShow.
 */
public class AreaGetPermissionWindow extends AreaAddWindowHint {

    public AreaGetPermissionWindow(Context context, int theme) {
        super(context, theme, "", null, "", false, "", "");
    }

    public interface PeriodListener extends AreaAddWindowHint.PeriodListener {
    }
}
