/*
 * Wraps a native-backed streaming player behind a small API. initSDK loads the native libraries
 * once, and start(url) builds a freshly configured player from the shared static config, attaches
 * its prepared, info, error, size and native-invoke callbacks, and begins asynchronous
 * preparation. Those callbacks turn player events into integer play events, SDK error codes and a
 * latency estimate. A handler-driven tick pushes quality snapshots built by getPlayQuality to the
 * quality listener. Replaced or stopped players are stopped on the calling thread, then reset and
 * released on a separate thread.
 */
package com.lanvitor.player.lvplayer;

import app.media.MediaPlayer;
import app.media.NtpTimeSync;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.lanvitor.player.IjkMediaPlayer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkvPlayer {
    public static String TAG                              = "LinkvPlayer";
    /**
     * Shared by every instance; createPlayer and start(url) read it, so a new config only affects
     * players created after setPlayConfig.
     */
    public static LinkvConfig linkvCong                   = new LinkvConfig();
    /**
     * Volatile flag, written only under the class lock in initSDK, so the native library is loaded
     * at most once even with concurrent calls.
     */
    public static volatile boolean mIsLibLoaded           = false;

    /**
     * Current player; null before the first start(url) and after stop().
     */
    public MediaPlayer mMediaPlayer                       = null;
    public String mUrl                                    = null;
    /**
     * Set on the first rendered frame and reset by start(url); buffering events before it are
     * ignored so startup loading is not counted as a stall.
     */
    public boolean mFirstVideoRender                      = false;
    /**
     * elapsedRealtime at start(url), the base for mPreparedTime and mFirstFrameTime.
     */
    public long mStartTime;
    public boolean mIsStoped                              = false;
    /**
     * Latest accepted latency in ms from the native-invoke listener; only values strictly between
     * 0 and 100000 replace it.
     */
    public int mlatency                                   = 0;

    /**
     * Milliseconds from mStartTime; 0 until the matching event arrives, and reset to 0 by
     * start(url).
     */
    public long mPreparedTime  = 0;
    public long mFirstFrameTime = 0;

    /**
     * One object reused for the player's life: getPlayQuality fills and returns this same
     * instance, so listeners get a live reference rather than a copy.
     */
    public PlayQosInfo mQuality                           = new PlayQosInfo();
    /**
     * Created with the instance, so it binds to the constructing thread's Looper and the tick runs
     * on that thread; constructing without a Looper throws.
     */
    public Handler mHandler                               = new Handler();
    public SurfaceHolder mHolder                          = null;
    public OnErrorListener mOnErrorListener               = null;
    public OnPlayEventListener mOnPlayEventListener       = null;
    public OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
    public OnQualityListener mOnQualityListener           = null;

    /**
     * Prevents startTimerTick from posting a second tick chain.
     */
    public boolean mTimerTickStarted = false;

    /**
     * debugEnv is unboxed, so a null Boolean throws before anything loads. The library load
     * happens under the class lock, then the IjkMediaPlayer libraries are loaded with the given
     * context and the network-time sync is started.
     */
    public static void initSDK(String key, Context context, Boolean debugEnv) {
        if(debugEnv) {
            IjkMediaPlayer.setInner(true);
        }
        synchronized (LinkvPlayer.class) {
            if (!mIsLibLoaded) {
                System.loadLibrary("linkvPlayer");
                mIsLibLoaded = true;
            }
        }
        IjkMediaPlayer.loadLibrariesOnce(null, context);
        NtpTimeSync.start();

    }

    /**
     * Replaces the static config for all instances.
     */
    public static void setPlayConfig(LinkvConfig cfg) {
        linkvCong = cfg;
    }

    /**
     * Reschedules itself every 1000 ms only while a player and a quality listener exist. If either
     * is null it stops without clearing mTimerTickStarted, so start(url) will not restart it until
     * stop() runs stopTimerTick; set the quality listener before start(url). It keeps ticking
     * while paused but reports only while playing.
     */
    public Runnable mRunTimeTick = new Runnable() {
        @Override
        public void run() {
            if(mMediaPlayer == null )
                return;
            if(mOnQualityListener == null)
                return;
            mHandler.postDelayed(mRunTimeTick, 1000);
            if(mMediaPlayer.isPlaying()) {
                mOnQualityListener.onQulity(getPlayQuality());
            }
        }
    };

    /**
     * Example: start(url) at 10000 ms elapsed and prepared at 10350 gives mPreparedTime 350;
     * listeners then get event 0.
     */
    public MediaPlayer.OnPreparedListener mPreparedListener
            = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mPreparedTime = (SystemClock.elapsedRealtime() - mStartTime);
            if(mOnPlayEventListener != null) {
                mOnPlayEventListener.onPlayEvent(LinkvEvent.PlayEventPrepared);
            }
        }
    };

    /**
     * Emits event 2 on first frame, 4 and 5 on buffering start and end (only after the first
     * frame), and 1 for code 10002. Every other code is ignored, and true is returned for all
     * codes.
     */
    public MediaPlayer.OnInfoListener mInfoListener
            = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case 3: { // first video frame rendered
                    // Measured from the same mStartTime as mPreparedTime, so it includes the
                    // prepare time.
                    mFirstFrameTime = (SystemClock.elapsedRealtime() - mStartTime);
                    mFirstVideoRender = true;
                    if (mOnPlayEventListener != null) {
                        mOnPlayEventListener.onPlayEvent(LinkvEvent.PlayEventFirstRenderedStart);
                    }
                    break;
                }
                case 700: {
                    break;
                }
                case 701: { // buffering started
                    if (mFirstVideoRender) {
                        mQuality.bufferingStart();
                        if (mOnPlayEventListener != null) {
                            mOnPlayEventListener.onPlayEvent(LinkvEvent.PlayEventLoadingStart);
                        }
                    }
                    break;
                }
                case 702: { // buffering ended
                    if (mFirstVideoRender) {
                        mQuality.bufferingEnd();
                        if (mOnPlayEventListener != null) {
                            mOnPlayEventListener.onPlayEvent(LinkvEvent.PlayEventLoadingEnd);
                        }
                    }
                    break;
                }
                case 703: {
                    break;
                }
                case 800: {
                    break;
                }
                case 801: {
                    break;
                }
                case 802: {
                    break;
                }
                case 901: {
                    break;
                }
                case 902: {
                    break;
                }
                case 10002: {
                    if (mOnPlayEventListener != null) {
                        mOnPlayEventListener.onPlayEvent(LinkvEvent.PlayEventFirstAudioRender);
                    }
                    break;
                }
                case 10101: {
                    break;
                }
                case 10102: {
                    break;
                }
            }
            return true;
        }
    };

    /**
     * Maps impl_err through a fixed table to an SDK error code; any value not listed keeps
     * ERROR_UNKNOWN. Several native values share a code, for example -104 and -103 both give
     * ERROR_CONNECT_REFUSED.
     * framework_err does not affect the code.
     */
    public MediaPlayer.OnErrorListener mErrorListener
            = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            int code = LinkvError.ERROR_UNKNOWN;
            // map native error codes to SDK error codes
            switch (impl_err) {
                case -1482175992:
                    code = LinkvError.ERROR_NO_STREAM;
                    break;
                case -1482175736:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -1414092869:
                    code = LinkvError.ERROR_EXIT;
                    break;
                case -1330794744:
                    code = LinkvError.ERROR_PROTOCOL_NOT_FOUND;
                    break;
                case -1094995529:
                    code = LinkvError.ERROR_INVALID_DATA;
                    break;
                case -875574520:
                    code = LinkvError.ERROR_NO_STREAM;
                    break;
                case -858797304:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -825242872:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -808465656:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -541478725:
                    code = LinkvError.ERROR_EOF;
                    break;
                case -113:
                    code = LinkvError.ERROR_HOST;
                    break;
                case -110:
                    code = LinkvError.ERROR_TIMEOUT;
                    break;
                case -107:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -105:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -104:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -103:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -101:
                    code = LinkvError.ERROR_TIMEOUT;
                    break;
                case -99:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -97:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -94:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -93:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -88:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -65:
                    code = LinkvError.ERROR_HOST;
                    break;
                case -64:
                    code = LinkvError.ERROR_HOST;
                    break;
                case -62:
                    code = LinkvError.ERROR_TIMER_EXPIRED;
                    break;
                case -61:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -60:
                    code = LinkvError.ERROR_TIMEOUT;
                    break;
                case -57:
                    code = LinkvError.ERROR_SOCKET_NO_CONNECT;
                    break;
                case -55:
                    code = LinkvError.ERROR_NO_MEM;
                    break;
                case -54:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -51:
                    code = LinkvError.ERROR_NETWORK_UNREACHABLE;
                    break;
                case -49:
                case -48:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -38:
                    code = LinkvError.ERROR_CONNECT_REFUSED;
                    break;
                case -32:
                    code = LinkvError.ERROR_BROKEN_PIPE;
                    break;
                case -24:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -22:
                    code = LinkvError.ERROR_ARGUMENT;
                    break;
                case -13:
                    code = LinkvError.ERROR_PERMISSION;
                    break;
                case -12:
                    code = LinkvError.ERROR_NO_MEM;
                    break;
                case -9:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -5:
                    code = LinkvError.ERROR_IO_ERROR;
                    break;
                case -4:
                    code = LinkvError.ERROR_INTERRUPT_BY_SYSTOM;
                    break;
                case -2:
                    code = LinkvError.ERROR_PATH;
                    break;
                case -1:
                    code = LinkvError.ERROR_OPERATION;
                    break;
                default:
                    break;
            }

            // Listeners receive only the mapped code. Returning true reports the error as handled
            // to the player.
            if(mOnErrorListener != null) {
                mOnErrorListener.onError(code);
            }
            return true;
        }
    };

    /**
     * Forwards width and height only; the sample aspect ratio is dropped.
     */
    public MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangeListener
            = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height, int sar_num, int sar_den) {
            if(mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        }
    };

    /**
     * Returns true only for what 74752, even when args or info is missing, so other native
     * requests fall through as unhandled.
     */
    public IjkMediaPlayer.OnNativeInvokeListener mInvokeListener = new IjkMediaPlayer.OnNativeInvokeListener() {
        @Override
        public boolean onNativeInvoke(int what, Bundle args) {
            switch(what){
                case 74752: { // carries the encoder timestamp used for the latency estimate
                    if (args != null) {
                        String info = args.getString("info");
                        if (!TextUtils.isEmpty(info)) {
                            JSONObject json;
                            try {
                                // Latency is network time minus the "et" field. Example: n 5300
                                // and et 5000 give delay 300, which is stored. A zero or negative
                                // delay, or one of 100000 ms or more, keeps the previous mlatency.
                                json = new JSONObject(info);
                                long et = json.getLong("et");
                                long n = NtpTimeSync.getNetworkTime();
                                if (n > 0 && et > 0) {
                                    long delay = n - et;
                                    if (delay < 100000 && delay > 0) {
                                        mlatency = (int) delay;
                                    }
                                }
                            } catch (JSONException e) {
                                // malformed stats are ignored
                            }
                        }
                    }
                    return true;
                }
                default:{
                    return false;
                }
            }
        }
    };

    /**
     * Holds its own reference to a player so reset and release can run on a background thread
     * after the owner has dropped or replaced its field.
     */
    private static class CloseVideoRunnable implements Runnable {
        public MediaPlayer mMediaPlayer;

        public Handler mHandler;
        public Runnable mCallback;

        public CloseVideoRunnable(MediaPlayer mediaPlayer) {
            mMediaPlayer = mediaPlayer;
        }

        @Override
        public void run() {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Drops all four client listeners; the internal player listeners then see null and skip their
     * callbacks.
     */
    private void clearListener() {
        mOnErrorListener = null;
        mOnPlayEventListener = null;
        mOnVideoSizeChangedListener = null;
        mOnQualityListener = null;
    }

    /**
     * First tick fires after 100 ms. The removeCallbacks call clears any leftover post so only one
     * chain runs.
     */
    private void startTimerTick() {
        if (!mTimerTickStarted) {
            mTimerTickStarted = true;
            mHandler.removeCallbacks(mRunTimeTick);
            mHandler.postDelayed(mRunTimeTick, 100);
        }
    }

    private void stopTimerTick() {
        mHandler.removeCallbacks(mRunTimeTick);
        mTimerTickStarted = false;
    }

    /**
     * Always returns an IjkMediaPlayer, which the casts in start(url), onInfo and getPlayQuality
     * depend on. The probe size and the min and max cache durations come from the shared config at
     * creation time.
     */
    private MediaPlayer createPlayer() {
        IjkMediaPlayer ijkPlayer = new IjkMediaPlayer();

        // category 4: player options, category 1: format options
        ijkPlayer.setOption(4,
                "mediacodec", 0L);
        ijkPlayer.setOption(4,
                "opensles", 0L);
        ijkPlayer.setOption(4,
                "overlay-format", 842225234L);
        ijkPlayer.setOption(4,
                "framedrop", 0L);

        ijkPlayer.setOption(1,
                "http-detect-range-support", 0L);
        ijkPlayer.setOption(4,
                "start-on-prepared", 1L);

        ijkPlayer.setOption(4,
                "srt_probesize", linkvCong.probeSize);

        ijkPlayer.setOption(4,
                "min_cache_duration", linkvCong.startCacheDuration);
        ijkPlayer.setOption(4,
                "max_cache_duration", linkvCong.maxCacheDuration);


        return ijkPlayer;
    }

    /**
     * Each call builds a new player, even for the same url, and resets the timing fields first so
     * a fresh session's measurements are not mixed with the last one.
     */
    public void start(String url) {
        mPreparedTime = 0;
        mFirstFrameTime = 0 ;
        mUrl = url;
        // The old player is stopped synchronously but released on a "closeVideo" thread. The field
        // is nulled first so nothing here touches a player being released. Stall counts are
        // cleared only in this branch.
        if (mMediaPlayer != null) {
            mQuality.clear();
            mMediaPlayer.stop();
            Runnable r = new CloseVideoRunnable(mMediaPlayer);
            mMediaPlayer = null;
            new Thread(r, "closeVideo").start();
        }

        // Taken right before the player is built so prepared and first-frame times include player
        // setup.
        mStartTime = SystemClock.elapsedRealtime();

        mFirstVideoRender = false;

        mMediaPlayer = createPlayer();
        mMediaPlayer.setPlayWithSrt(linkvCong.useSCDN, linkvCong.uid);

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        // A failing setDataSource is reported as ERROR_IO_ERROR, and the player is not prepared.
        try {
            mMediaPlayer.setDataSource(mUrl);
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(LinkvError.ERROR_IO_ERROR);
            }
            return;
        }

        // Reapplies a holder given earlier through setDisplay, which may have arrived before any
        // player existed.
        if (mHolder != null) {
            mMediaPlayer.setDisplay(mHolder);
        }

        // Listeners are attached before prepareAsync so no prepared, info or error event can be
        // missed.
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnInfoListener(mInfoListener);
        mMediaPlayer.setOnPreparedListener(mPreparedListener);
        mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangeListener);
        ((IjkMediaPlayer) mMediaPlayer).setOnNativeInvokeListener(mInvokeListener);
        startTimerTick();

        mMediaPlayer.prepareAsync();
    }

    /**
     * Kept in mHolder so a later start(url) attaches the same surface to its new player.
     */
    public void setDisplay(SurfaceHolder holder) {
        mHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(mHolder);
        }
    }

    /**
     * Resumes the existing player; it does not prepare one, so start(url) must come first.
     */
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending post on this handler, the tick
     * included. The player field is nulled whether or not a player existed, and the release runs
     * on its own thread.
     */
    public void stop() {
        mIsStoped = true;
        mQuality.clear();
        stopTimerTick();
        mHandler.removeCallbacksAndMessages(null);

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            new Thread(new CloseVideoRunnable(mMediaPlayer), "LinkvPlayer stop").start();
        }
        mMediaPlayer = null;
    }

    /**
     * After release the instance can be reused with start(url), but the display and every listener
     * must be set again.
     */
    public void release() {

        if (null != mMediaPlayer) {
            stop();
        }
        mHolder = null;
        clearListener();
    }

    /**
     * Fills the shared mQuality from the live player. With no player it returns the last values
     * unchanged. Speed is scaled from bytes to kilobits, e.g. 250000 * 8 / 1000 = 2000 vkbps.
     */
    public PlayQosInfo getPlayQuality() {
        if (mMediaPlayer != null) {
            final IjkMediaPlayer ijk = (IjkMediaPlayer) mMediaPlayer;
            mQuality.vrndFps = ijk.getVideoOutputFramesPerSecond();
            mQuality.vdecFps = ijk.getVideoDecodeFramesPerSecond();
            mQuality.vkbps = ijk.getTcpSpeed() * 8L / 1000L;
            mQuality.pktLostRate = ijk.getSrtLossrate();
            // Copies the latency from the native-invoke listener; it keeps its last accepted value
            // until another is accepted.
            mQuality.delay = mlatency;
            mQuality.preparedTime = mPreparedTime;
            mQuality.firstFrameTime = mFirstFrameTime;

            mQuality.width =  ijk.getVideoWidth();
            mQuality.height = ijk.getVideoHeight();

            mQuality.aCacheTime = ijk.getAudioCachedDuration();
            mQuality.aCachePkt = ijk.getAudioCachedPackets();
            mQuality.aCacheSize = ijk.getAudioPacketSize();
            mQuality.vCacheTime = ijk.getVideoCachedDuration();
            mQuality.vCachePkt = ijk.getVideoCachedPackets();
            mQuality.vCacheSize = ijk.getVideoCachedBytes();

            mQuality.pktRecvLossTotal = ijk.getSrtPktRecvLossTotal();
        }
        return mQuality;
    }

    public interface OnQualityListener {
        public void onQulity(PlayQosInfo quality);
    }

    /**
     * Receives codes from the mErrorListener table, or ERROR_UNKNOWN for unlisted native errors, and
     * ERROR_IO_ERROR when start(url) cannot set the url as data source.
     */
    public interface OnErrorListener {
        public void onError(int errorCode);
    }
    /**
     * Events sent by the callbacks above are 0 prepared, 1 for info code 10002, 2 first frame, and
     * 4 and 5 buffering start and end.
     */
    public interface OnPlayEventListener {
        public void onPlayEvent(int event);
    }
    public interface OnVideoSizeChangedListener {
        public void onVideoSizeChanged(int w, int h);
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setPlayEventListener(OnPlayEventListener listener) {
        mOnPlayEventListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Must be set before start(url) for the periodic tick to run.
     */
    public void setOnQualityListener(OnQualityListener listener) {
        mOnQualityListener = listener;
    }
}
