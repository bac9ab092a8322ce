/*
 * Fetches pictures over HTTP on a worker thread and shows them in one full-size image view,
 * cycling through them on the main thread. setImagesUrl starts a new generation and a thread that
 * posts each decoded bitmap to the main-looper handler, tagged with that generation. The handler
 * keeps only bitmaps of the current generation. It shows the first one at once and starts the
 * slide timer when a second arrives. Detaching from the window also raises the generation, so late
 * downloads and pending slides are discarded.
 */
package com.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tech.util.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Picture slider: loads each picture URL over HTTP, shows them one at a time and moves to the next
 * every 3 s. It makes itself visible once a picture has arrived.
 */
public class CustomSliderView extends FrameLayout {
    private static final int MSG_PICTURE = 0;
    private static final int MSG_SLIDE = 1;
    private static final long SLIDE_INTERVAL = 3000L;
    private ImageView m_ivPicture;
    /**
     * Only the handler, on the main looper, adds to this list.
     */
    private List<Bitmap> m_listBitmap = new ArrayList<Bitmap>();
    private int m_s32Index;
    // Raised by each new set of URLs, so pictures of an older set are dropped
    private int m_s32Generation;
    private Handler m_handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PICTURE: {
                    // Drops bitmaps from a set that has since been replaced. For example, after
                    // two calls to setImagesUrl the generation is 2, so pictures tagged 1 are
                    // ignored.
                    if (msg.arg1 != m_s32Generation) {
                        break;
                    }
                    m_listBitmap.add((Bitmap) msg.obj);
                    if (m_listBitmap.size() == 1) {
                        showPicture(0);
                        setVisibility(VISIBLE);
                    } else if (m_listBitmap.size() == 2) {
                        m_handler.sendEmptyMessageDelayed(MSG_SLIDE, SLIDE_INTERVAL);
                    }
                    break;
                }
                case MSG_SLIDE: {
                    // Wraps back to the first picture: with 3 pictures and index 2, the next index
                    // is (2+1)%3 = 0.
                    showPicture((m_s32Index + 1) % m_listBitmap.size());
                    // Rescheduling from here keeps exactly one slide message pending at a time.
                    m_handler.sendEmptyMessageDelayed(MSG_SLIDE, SLIDE_INTERVAL);
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    });

    public CustomSliderView(Context context) {
        this(context, null);
    }

    public CustomSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ivPicture = new ImageView(context);
        m_ivPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(m_ivPicture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the pictures with those at listUrl. The listener gets taps on the picture.
     */
    public void setImagesUrl(List<String> listUrl, OnClickListener listener) {
        m_s32Generation++;
        // Removes pending pictures and slide messages of the old set before the list is emptied,
        // so no slide runs against an empty list.
        m_handler.removeCallbacksAndMessages(null);
        m_listBitmap.clear();
        m_s32Index = 0;
        m_ivPicture.setOnClickListener(listener);
        final int s32Generation = m_s32Generation;
        // Copied, so later changes to the caller's list do not affect the download thread.
        final List<String> listLoad = new ArrayList<String>(listUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String strUrl : listLoad) {
                    // Pictures arrive in URL order because one thread loads them one after
                    // another. A URL that fails is skipped, not retried.
                    Bitmap bitmap = loadBitmap(strUrl);
                    if (bitmap != null) {
                        m_handler.obtainMessage(MSG_PICTURE, s32Generation, 0, bitmap).sendToTarget();
                    }
                }
            }
        }).start();
    }

    private void showPicture(int s32Index) {
        m_s32Index = s32Index;
        m_ivPicture.setImageBitmap(m_listBitmap.get(s32Index));
    }

    // Loads one picture, null when it cannot be fetched or decoded
    private static Bitmap loadBitmap(String strUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(strUrl).openConnection();
            // Each picture waits at most 5 s to connect and at most 5 s for each read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.d("Slider picture code:" + connection.getResponseCode() + " " + strUrl);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            LogUtil.e("Slider picture failed:" + strUrl + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops sliding and drops pictures still on their way
        m_s32Generation++;
        m_handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
