/*
 * Logs info-level messages under one fixed tag.
 */
package com.drasarex.sdk.utils;

import android.util.Log;

public class LogUtil {
    private static String TAG = "HiARSDK";
    public static void Logi(String msg){
        Log.i(TAG,msg);
    }
}
