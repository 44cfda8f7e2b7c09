/*
 * Example of the SDK under Robolectric, its host here: the app's part (network time pointed at this
 * machine, initSDK, config, listeners, start, pause, switch, stop, release) and the engine's part,
 * played through the IjkMediaPlayer stand-in's @CalledByNative members. Run with chrony up:
 * mvn -q test -Dtest=LinkvPlayerExample [-Dntp.host=127.0.0.1] [-Dstream.url=srt://...]
 */
package com.lanvitor.player.lvplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import app.media.NtpTimeSync;

import com.lanvitor.player.IjkMediaPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkvPlayerExample {

    @Test
    public void play() throws Exception {
        // Defaults to an SRT stream on this machine; -Dstream.url points it elsewhere.
        String url = System.getProperty("stream.url", "srt://127.0.0.1:9000?streamid=demo");
        // The static list is cleared first, so it holds only the chosen host.
        NtpTimeSync.ntpServers.clear();
        NtpTimeSync.ntpServers.add(System.getProperty("ntp.host", "127.0.0.1"));

        // initSDK loads the engine libraries and starts network time sync, which the latency
        // report at the end depends on.
        LinkvPlayer.initSDK("example-key", RuntimeEnvironment.getApplication(), true);
        LinkvConfig cfg = new LinkvConfig();
        cfg.uid = "example-user";
        cfg.useSCDN = true;
        // These reach the engine as options 4:srt_probesize, 4:min_cache_duration and
        // 4:max_cache_duration, and uid and useSCDN go to setPlayWithSrt, as LinkvPlayerTest
        // checks.
        cfg.probeSize = 32 * 1024;
        cfg.startCacheDuration = 500;
        cfg.maxCacheDuration = 3000;
        LinkvPlayer.setPlayConfig(cfg);

        LinkvPlayer player = new LinkvPlayer();
        player.setPlayEventListener(event -> System.out.println("event " + event));
        player.setOnErrorListener(code -> System.out.println("error " + code));
        player.setOnVideoSizeChangedListener((w, h) -> System.out.println("size " + w + " " + h));
        player.setOnQualityListener(quality -> System.out.println("quality\n" + quality));

        player.start(url);
        // Runs the posted prepare, so the engine is playing before pause.
        shadowOf(Looper.getMainLooper()).idle();
        player.pause();
        System.out.println("paused, isPlaying " + player.isPlaying());
        player.start();
        System.out.println("resumed, isPlaying " + player.isPlaying());
        // Starting with a URL again builds a new engine and drops the old one, so the engine read
        // below is the second.
        player.start(url);
        shadowOf(Looper.getMainLooper()).idle();

        // the engine's part
        IjkMediaPlayer engine = (IjkMediaPlayer) player.mMediaPlayer;
        // Info 3 comes before the 701/702 stall because stalls are counted only after the first
        // frame.
        engine.postInfo(3, 0);
        engine.postVideoSize(1280, 720, 1, 1);
        // The quality tick reads these figures; 250000 in mTcpSpeed shows as 250000 × 8 / 1000 =
        // 2000 kbps.
        engine.mTcpSpeed = 250000;
        engine.mVideoDecodeFramesPerSecond = 25f;
        engine.mVideoOutputFramesPerSecond = 24.5f;
        engine.mVideoCachedDuration = 800;
        engine.mAudioCachedDuration = 780;
        engine.postInfo(701, 0);
        // Idling moves the clock 250 ms inside the stall, so the report's stall time is not zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        engine.postInfo(702, 0);
        // Waits up to about 5 s for the first network time, without which the latency below can't
        // be worked out.
        for (int i = 0; i < 500 && NtpTimeSync.getNetworkTime() < 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        Bundle args = new Bundle();
        // et is set 300 ms behind network time, so the reported latency comes out at about 300.
        args.putString("info", "{\"et\": " + (NtpTimeSync.getNetworkTime() - 300) + "}");
        // 74752 is the code the player reads et under; other codes are not handled.
        engine.onNativeInvoke(74752, args);
        // Extra -110 reaches the error listener as 1001016.
        engine.postError(1, -110);
        // A further second lets the one-second quality tick print a report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // release also drops the engine and listeners and ends the tick, so nothing prints after
        // it.
        player.stop();
        player.release();
    }
}
