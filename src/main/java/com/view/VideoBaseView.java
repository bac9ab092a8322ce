/*
 * A FrameLayout base for video views that holds a StructNetInfo for its subclasses and can draw a
 * border over its content.
 */
package com.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.tech.struct.StructNetInfo;

/**
 * 视频播放控件的基类：保存连接信息，可显示边框。
 */
public class VideoBaseView extends FrameLayout {
    protected StructNetInfo m_netInfo;
    private GradientDrawable m_drawableBorder;

    public VideoBaseView(Context context) {
        this(context, null);
    }

    public VideoBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 连接信息
    public void setNetInfo(StructNetInfo netInfo) {
        m_netInfo = netInfo;
    }

    /**
     * Draws a thin frame over the view's edges, or removes it.
     */
    public void setShowBorder(boolean bIsShow) {
        // The drawable is built the first time the border is shown and then reused, so repeated
        // toggling allocates only once.
        if (bIsShow && m_drawableBorder == null) {
            m_drawableBorder = new GradientDrawable();
            m_drawableBorder.setColor(Color.TRANSPARENT);
            // A transparent fill with a 2 px light-gray stroke; set as the foreground, it draws
            // over the children, so the video cannot cover it.
            m_drawableBorder.setStroke(2, Color.LTGRAY);
        }
        setForeground(bIsShow ? m_drawableBorder : null);
    }
}
