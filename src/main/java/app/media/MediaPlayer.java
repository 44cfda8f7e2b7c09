/*
 * Declares the operations a media player exposes (data source, subtitle file, display surface,
 * playback control, release and reset), plus nested listener types that callers register to hear
 * about readiness, video size changes, errors and info events.
 */
package app.media;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface MediaPlayer {

  interface OnPreparedListener {
    void onPrepared(MediaPlayer mp);
  }

  interface OnVideoSizeChangedListener {
    void onVideoSizeChanged(MediaPlayer mp, int width, int height, int sarNum, int sarDen);
  }

  interface OnErrorListener {
    boolean onError(MediaPlayer mp, int what, int extra);
  }

  interface OnInfoListener {
    boolean onInfo(MediaPlayer mp, int what, int extra);
  }

  void setDataSource(String path) throws IOException;
  void setPlayWithSrt(boolean usePropSrt, String propSrtFile);
  void prepareAsync();

  void setAudioStreamType(int streamtype);

  void setDisplay(SurfaceHolder sh);

  boolean isPlaying();

  void setScreenOnWhilePlaying(boolean screenOn);

  void start();
  void stop();
  void pause();
  void release();
  void reset();

  void setOnPreparedListener(OnPreparedListener listener);
  void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);
  void setOnErrorListener(OnErrorListener listener);
  void setOnInfoListener(OnInfoListener listener);

  /**
   * These four nested interfaces declare no members, so any class can implement them without
   * adding methods.
   */
  interface DisplayOptions {}
  interface TrackOptions {}
  interface SubtitleOptions {}
  interface PlaybackState {}
}
