/*
 * A modal waiting dialog in the app's BaseDialogStyle that shows only an indeterminate spinner,
 * which a tap outside cannot dismiss.
 */
package com.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.solverex.R;

/**
 * A small waiting dialog holding a spinning ProgressBar.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
        ProgressBar progressBar = new ProgressBar(context);
        // 16 dp converted to pixels, so at density 2.0 each side gets 32 px.
        int s32Padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        progressBar.setPadding(s32Padding, s32Padding, s32Padding, s32Padding);
        setContentView(progressBar);
        setCanceledOnTouchOutside(false);
    }
}
