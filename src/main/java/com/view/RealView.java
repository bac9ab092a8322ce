/*
 * Plays a local video file through one MediaPlayer at a time, drawn on a full-size SurfaceView,
 * with an optional bottom SeekBar that follows and seeks playback. startPlayLocalFile builds a
 * player and prepares it asynchronously, and every listener acts only while its player is still
 * the current one. The player and both flags change together under m_lock, so audio calls from
 * other threads see a consistent state. Surface callbacks attach the display to whichever player
 * exists, and a self-reposting runnable on the main looper polls the position every 500 ms.
 */
package com.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.tech.util.LogUtil;

import java.io.IOException;

/**
 * 本地录像播放控件：MediaPlayer 画在 SurfaceView 上，可选进度条，声音开关。
 * Playback starts muted; openAudio() turns the volume on. openAudio()/closeAudio() may be called
 * from any thread, the other methods from the main thread.
 */
public class RealView extends VideoBaseView implements SurfaceHolder.Callback {
    private static final int PROGRESS_INTERVAL = 500; // 进度刷新间隔(ms)

    /**
     * Guards m_mediaPlayer together with the two flags; stopPlayLocalFile releases the player
     * outside the lock, but only after it has been taken out of the field.
     */
    private final Object m_lock = new Object();
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private SurfaceView m_surfaceView;
    private SurfaceHolder m_surfaceHolder; // non-null while the surface exists
    private SeekBar m_seekBar;
    private MediaPlayer m_mediaPlayer;
    /**
     * Volatile so isPlay and isAudio can read the latest value from any thread without taking the
     * lock.
     */
    private volatile boolean m_bIsPlay;
    private volatile boolean m_bIsAudio;

    private final Runnable m_runnableProgress = new Runnable() {
        @Override
        public void run() {
            MediaPlayer mediaPlayer = m_mediaPlayer;
            if (mediaPlayer == null || m_seekBar == null) {
                return;
            }
            try {
                m_seekBar.setProgress(mediaPlayer.getCurrentPosition());
            } catch (IllegalStateException e) {
                return;
            }
            // Each run schedules the next one, so polling continues until the player is gone or
            // removeCallbacks cancels it.
            m_handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public RealView(Context context) {
        this(context, null);
    }

    public RealView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_surfaceView = new SurfaceView(context);
        m_surfaceView.getHolder().addCallback(this);
        addView(m_surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a seek bar along the bottom that follows playback; dragging it seeks.
     */
    public void setShowPlaySeekBar() {
        // A second call keeps the existing bar and does not add another.
        if (m_seekBar != null) {
            return;
        }
        m_seekBar = new SeekBar(getContext());
        m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops during a drag so that updates do not pull the thumb back under the
                // finger.
                m_handler.removeCallbacks(m_runnableProgress);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek happens only while playback is marked as running; after completion or
                // stop, a drag only moves the thumb.
                if (m_mediaPlayer != null && m_bIsPlay) {
                    try {
                        m_mediaPlayer.seekTo(seekBar.getProgress());
                    } catch (IllegalStateException e) {
                        LogUtil.e("RealView seek: " + e);
                    }
                    m_handler.post(m_runnableProgress);
                }
            }
        });
        addView(m_seekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Plays a local recording, replacing any current one.
     *
     * @return false when the file could not be opened
     */
    public boolean startPlayLocalFile(String strPath) {
        // The earlier player is released first, so its late callbacks fail the identity checks
        // below.
        stopPlayLocalFile();

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(strPath);
        } catch (IOException | RuntimeException e) {
            LogUtil.e("RealView open " + strPath + ": " + e);
            // This player was never published, so it is released here directly and the view stays
            // stopped.
            mediaPlayer.release();
            return false;
        }
        if (m_surfaceHolder != null) {
            mediaPlayer.setDisplay(m_surfaceHolder);
        }
        // Every playback starts muted, and openAudio raises the volume to full.
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores a callback from a player that has since been replaced or stopped.
                if (mp != m_mediaPlayer) {
                    return;
                }
                mp.start();
                if (m_seekBar != null) {
                    // The duration in milliseconds becomes the bar's range, and a negative unknown
                    // duration is clamped to 0.
                    m_seekBar.setMax(Math.max(mp.getDuration(), 0));
                    m_seekBar.setProgress(0);
                    m_handler.post(m_runnableProgress);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != m_mediaPlayer) {
                    return;
                }
                // m_bIsPlay drops but the player is kept, so openAudio still succeeds until the
                // next stop or start.
                m_bIsPlay = false;
                m_handler.removeCallbacks(m_runnableProgress);
                if (m_seekBar != null) {
                    // Pins the thumb at the end, because the last poll may have stopped short of
                    // it.
                    m_seekBar.setProgress(m_seekBar.getMax());
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.e("RealView play error " + what + "," + extra);
                if (mp == m_mediaPlayer) {
                    stopPlayLocalFile();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        // The player is published only after all its listeners are set, because they compare
        // against this field.
        synchronized (m_lock) {
            m_mediaPlayer = mediaPlayer;
            m_bIsPlay = true;
            m_bIsAudio = false;
        }
        try {
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            LogUtil.e("RealView prepare: " + e);
            // By now the player is published, so the shared stop path unpublishes and releases it.
            stopPlayLocalFile();
            return false;
        }
        return true;
    }

    // 停止播放并释放播放器
    public void stopPlayLocalFile() {
        MediaPlayer mediaPlayer;
        // The player is taken out under the lock, so setAudio and the surface callbacks cannot
        // reach it once release begins.
        synchronized (m_lock) {
            mediaPlayer = m_mediaPlayer;
            m_mediaPlayer = null;
            m_bIsPlay = false;
            m_bIsAudio = false;
        }
        m_handler.removeCallbacks(m_runnableProgress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (m_seekBar != null) {
            m_seekBar.setProgress(0);
        }
    }

    public boolean isPlay() {
        return m_bIsPlay;
    }

    // 打开声音；没有播放器时返回 false
    public boolean openAudio() {
        return setAudio(true);
    }

    // 关闭声音；没有播放器时返回 false
    public boolean closeAudio() {
        return setAudio(false);
    }

    public boolean isAudio() {
        return m_bIsAudio;
    }

    /**
     * Returns false when there is no player or when the player refuses the volume change in its
     * current state; m_bIsAudio changes only on success.
     */
    private boolean setAudio(boolean bIsOpen) {
        synchronized (m_lock) {
            if (m_mediaPlayer == null) {
                return false;
            }
            float volume = bIsOpen ? 1f : 0f;
            try {
                m_mediaPlayer.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                return false;
            }
            m_bIsAudio = bIsOpen;
            return true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Kept so that a player started later can be attached in startPlayLocalFile.
        m_surfaceHolder = holder;
        synchronized (m_lock) {
            if (m_mediaPlayer != null) {
                m_mediaPlayer.setDisplay(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        m_surfaceHolder = null;
        synchronized (m_lock) {
            if (m_mediaPlayer != null) {
                // Detaches the player from the surface that is going away.
                m_mediaPlayer.setDisplay(null);
            }
        }
    }
}
