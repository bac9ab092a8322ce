/*
 * Same as ButtonUtil but for any View, so no cast is involved; a missing id still makes
 * setOnClickListener throw.
 */
package com.tech.util;

import android.app.Activity;
import android.view.View;

/**
 * 控件工具: finds a view, sets its click listener and returns it.
 */
public class ViewUtil {

    public static View setViewListener(Activity activity, int s32Id, View.OnClickListener listener) {
        View view = activity.findViewById(s32Id);
        view.setOnClickListener(listener);
        return view;
    }

    public static View setViewListener(View parent, int s32Id, View.OnClickListener listener) {
        View view = parent.findViewById(s32Id);
        view.setOnClickListener(listener);
        return view;
    }
}
