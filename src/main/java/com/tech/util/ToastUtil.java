/*
 * Has overloads for a string resource and for plain text, both built on the application context so
 * no activity is needed; a Toast must be made on a thread with a Looper.
 */
package com.tech.util;

import android.widget.Toast;

import com.MaApplication;

/**
 * 提示工具: a short Toast from the application context.
 */
public class ToastUtil {

    public static void showTips(int s32ResId) {
        Toast.makeText(MaApplication.getContext(), s32ResId, Toast.LENGTH_SHORT).show();
    }

    public static void showTips(String strTips) {
        Toast.makeText(MaApplication.getContext(), strTips, Toast.LENGTH_SHORT).show();
    }
}
