/*
 * The two overloads differ only in where the search starts, the activity's content or a given
 * view's subtree. The id must name a Button present there: another view type fails the cast, and a
 * missing one makes setOnClickListener throw.
 */
package com.tech.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

/**
 * 按钮工具: finds a button, sets its click listener and returns it.
 */
public class ButtonUtil {

    public static Button setButtonListener(Activity activity, int s32Id, View.OnClickListener listener) {
        Button btn = (Button) activity.findViewById(s32Id);
        btn.setOnClickListener(listener);
        return btn;
    }

    public static Button setButtonListener(View parent, int s32Id, View.OnClickListener listener) {
        Button btn = (Button) parent.findViewById(s32Id);
        btn.setOnClickListener(listener);
        return btn;
    }
}
