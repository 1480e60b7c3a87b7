// Stand-in for the OTA SDK's PreferencesHelper: the SDK's own SharedPreferences.
package com.jieli.jl_bt_ota.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("ota_sdk_preferences", Context.MODE_PRIVATE);
    }
}
