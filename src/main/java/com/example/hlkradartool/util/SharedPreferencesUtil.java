package com.example.hlkradartool.util;

import android.content.SharedPreferences;

/**
 * Int values in a given SharedPreferences; a missing key reads as 0.
 */
public class SharedPreferencesUtil {

    public static void keepShared(SharedPreferences sharedPreferences, String key, int value) {
        sharedPreferences.edit().putInt(key, value).commit();
    }

    public static int queryIntValue(SharedPreferences sharedPreferences, String key) {
        return sharedPreferences.getInt(key, 0);
    }
}
