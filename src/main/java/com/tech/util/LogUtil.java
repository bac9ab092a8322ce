/*
 * Sends debug, error and info messages to Android's log under one tag, held in shared static state
 * for the whole app.
 */
package com.tech.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * 日志工具: every line is tagged with the prefix set at start.
 */
public class LogUtil {
    private static String m_strTagPrefix = "";

    public static void setCustomTagPrefix(String strPrefix) {
        // Null is stored as "", and an empty prefix makes getTag fall back to "LogUtil".
        m_strTagPrefix = strPrefix == null ? "" : strPrefix;
    }

    private static String getTag() {
        return TextUtils.isEmpty(m_strTagPrefix) ? "LogUtil" : m_strTagPrefix;
    }

    public static void d(String strMsg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(getTag(), String.valueOf(strMsg));
    }

    public static void e(String strMsg) {
        Log.e(getTag(), String.valueOf(strMsg));
    }

    public static void i(String strMsg) {
        Log.i(getTag(), String.valueOf(strMsg));
    }
}
