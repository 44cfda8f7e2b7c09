/*
 * Plain stand-in for the native stream player engine, which can't be had here. It keeps what the
 * SDK sets (options, data source, display, SRT flag and uid, stream type), posts prepared on the
 * main looper, and answers isPlaying from start, pause and stop. The engine's side is played by
 * calling the @CalledByNative members and filling the @AccessedByNative figures.
 */
package com.lanvitor.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import app.media.MediaPlayer;

import com.lanvitor.player.annotations.AccessedByNative;
import com.lanvitor.player.annotations.CalledByNative;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IjkMediaPlayer implements MediaPlayer {

    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    public static boolean sInner = false;
    public static boolean sLibrariesLoaded = false;

    /**
     * Keyed by category and name, e.g. "4:start-on-prepared".
     */
    public Map<String, Long> mOptions = new HashMap<>();
    public String mDataSource;
    public SurfaceHolder mDisplay;
    public boolean mUseSrt;
    public String mSrtUid;
    public int mStreamType;
    public boolean mScreenOnWhilePlaying;
    public boolean mPlaying;
    public boolean mReleased;

    public OnPreparedListener mOnPreparedListener;
    public OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    public OnErrorListener mOnErrorListener;
    public OnInfoListener mOnInfoListener;
    public OnNativeInvokeListener mOnNativeInvokeListener;

    @AccessedByNative public long mSrtPktRecvLossTotal;
    @AccessedByNative public long mTcpSpeed;
    @AccessedByNative public long mSrtLossrate;
    @AccessedByNative public long mAudioCachedDuration;
    @AccessedByNative public long mAudioCachedPackets;
    @AccessedByNative public long mAudioPacketSize;
    @AccessedByNative public long mVideoCachedDuration;
    @AccessedByNative public long mVideoCachedPackets;
    @AccessedByNative public long mVideoCachedBytes;
    @AccessedByNative public float mVideoOutputFramesPerSecond;
    @AccessedByNative public float mVideoDecodeFramesPerSecond;
    @AccessedByNative public int mVideoWidth;
    @AccessedByNative public int mVideoHeight;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static void setInner(boolean inner) {
        sInner = inner;
    }

    /**
     * Loads nothing and ignores libLoader and context; it only sets the flag, whereas the engine's
     * own loadLibrariesOnce loads its native libraries.
     */
    public static synchronized void loadLibrariesOnce(Object libLoader, Context context) {
        if (!sLibrariesLoaded) {
            sLibrariesLoaded = true;
        }
    }

    public void setOption(int category, String name, long value) {
        mOptions.put(category + ":" + name, value);
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        mOnNativeInvokeListener = listener;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            throw new IOException("no data source");
        }
        mDataSource = path;
    }

    @Override
    public void setPlayWithSrt(boolean usePropSrt, String propSrtFile) {
        mUseSrt = usePropSrt;
        mSrtUid = propSrtFile;
    }

    @Override
    public void prepareAsync() {
        // Opens and decodes nothing, whereas the engine prepares the stream natively. It only
        // posts a task that reports error -2 when there is no data source, honours
        // 4:start-on-prepared and calls the prepared listener.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased) {
                    return;
                }
                if (mDataSource == null) {
                    postError(1, -2);
                    return;
                }
                Long startOnPrepared = mOptions.get("4:start-on-prepared");
                if (startOnPrepared != null && startOnPrepared == 1L) {
                    mPlaying = true;
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
            }
        });
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        mStreamType = streamtype;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        mDisplay = sh;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        mScreenOnWhilePlaying = screenOn;
    }

    @Override
    public void start() {
        mPlaying = true;
    }

    @Override
    public void stop() {
        mPlaying = false;
    }

    @Override
    public void pause() {
        mPlaying = false;
    }

    @Override
    public void release() {
        reset();
        mReleased = true;
    }

    @Override
    public void reset() {
        mDataSource = null;
        mPlaying = false;
        mOnPreparedListener = null;
        mOnVideoSizeChangedListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnNativeInvokeListener = null;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    @CalledByNative
    public void postInfo(int what, int extra) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(this, what, extra);
        }
    }

    @CalledByNative
    public void postError(int what, int extra) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, what, extra);
        }
    }

    @CalledByNative
    public void postVideoSize(int width, int height, int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        if (mOnVideoSizeChangedListener != null) {
            mOnVideoSizeChangedListener.onVideoSizeChanged(this, width, height, sarNum, sarDen);
        }
    }

    @CalledByNative
    public boolean onNativeInvoke(int what, Bundle args) {
        return mOnNativeInvokeListener != null && mOnNativeInvokeListener.onNativeInvoke(what, args);
    }

    /**
     * Each getter returns a field the test fills, where the engine's own getters read live figures
     * from the native player.
     */
    public long getSrtPktRecvLossTotal() {
        return mSrtPktRecvLossTotal;
    }

    public long getTcpSpeed() {
        return mTcpSpeed;
    }

    public long getSrtLossrate() {
        return mSrtLossrate;
    }

    public long getAudioCachedDuration() {
        return mAudioCachedDuration;
    }

    public long getAudioCachedPackets() {
        return mAudioCachedPackets;
    }

    public long getAudioPacketSize() {
        return mAudioPacketSize;
    }

    public long getVideoCachedDuration() {
        return mVideoCachedDuration;
    }

    public long getVideoCachedPackets() {
        return mVideoCachedPackets;
    }

    public long getVideoCachedBytes() {
        return mVideoCachedBytes;
    }

    public float getVideoOutputFramesPerSecond() {
        return mVideoOutputFramesPerSecond;
    }

    public float getVideoDecodeFramesPerSecond() {
        return mVideoDecodeFramesPerSecond;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
}
