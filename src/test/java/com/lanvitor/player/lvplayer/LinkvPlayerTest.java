/*
 * Tests LinkvPlayer under Robolectric. Each test starts a player on a URL and idles the main
 * looper to run the posted prepare. It then acts as the engine by calling IjkMediaPlayer's post
 * and invoke members, and checks what reaches the listeners that setUp points at the events,
 * errors and reports lists. Time is moved with ShadowSystemClock, or by idling the main looper,
 * which also runs the one-second quality tick. Engine release is checked by polling mReleased on
 * the real clock.
 */
package com.lanvitor.player.lvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.media.NtpTimeSync;

import com.lanvitor.player.IjkMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LinkvPlayerTest {
    private final LinkvPlayer player = new LinkvPlayer();
    private final List<Integer> events = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();
    private final List<PlayQosInfo> reports = new ArrayList<>();

    @Before
    public void setUp() {
        // setPlayConfig is static, so each test sets a fresh empty config and drops any set by an
        // earlier test.
        LinkvPlayer.setPlayConfig(new LinkvConfig());
        player.setPlayEventListener(events::add);
        player.setOnErrorListener(errors::add);
        player.setOnQualityListener(reports::add);
    }

    /**
     * start posts prepare to the main looper; idling runs it, so the engine returned is prepared
     * and already playing.
     */
    private IjkMediaPlayer startPrepared() {
        player.start("srt://stream");
        shadowOf(Looper.getMainLooper()).idle();
        return (IjkMediaPlayer) player.mMediaPlayer;
    }

    /**
     * Polls for up to 200 × 10 ms, about 2 s of real time, so the check also passes if release
     * finishes on another thread after the call returns.
     */
    private static void awaitReleased(IjkMediaPlayer engine) throws InterruptedException {
        for (int i = 0; i < 200 && !engine.mReleased; i++) {
            Thread.sleep(10);
        }
        assertTrue(engine.mReleased);
    }

    /**
     * Moves Robolectric's SystemClock, which the player's timing figures read.
     */
    private static void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    @Test
    public void initSdkLoadsLibrariesAndStartsTimeSync() {
        // Every flag initSDK should set is cleared first, so the asserts show that this call set
        // them.
        LinkvPlayer.mIsLibLoaded = false;
        IjkMediaPlayer.sInner = false;
        IjkMediaPlayer.sLibrariesLoaded = false;
        NtpTimeSync.ntpServers = new ArrayList<>(List.of("127.0.0.1"));
        // With a null instance, getInstance below returns the one initSDK started.
        NtpTimeSync.instance = null;

        LinkvPlayer.initSDK("key", RuntimeEnvironment.getApplication(), true);

        assertTrue(LinkvPlayer.mIsLibLoaded);
        assertTrue(IjkMediaPlayer.sInner);
        assertTrue(IjkMediaPlayer.sLibrariesLoaded);
        assertTrue(NtpTimeSync.getInstance().started);
    }

    @Test
    public void startBuildsConfiguredPlayerAndReplacesTheOld() throws Exception {
        LinkvConfig cfg = new LinkvConfig();
        cfg.uid = "u1";
        cfg.useSCDN = true;
        // These three values should come back as engine options under category 4.
        cfg.probeSize = 4096;
        cfg.startCacheDuration = 500;
        cfg.maxCacheDuration = 3000;
        LinkvPlayer.setPlayConfig(cfg);
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        player.setDisplay(holder);

        IjkMediaPlayer first = startPrepared();

        assertEquals(Long.valueOf(4096), first.mOptions.get("4:srt_probesize"));
        assertEquals(Long.valueOf(500), first.mOptions.get("4:min_cache_duration"));
        assertEquals(Long.valueOf(3000), first.mOptions.get("4:max_cache_duration"));
        assertTrue(first.mUseSrt);
        assertEquals("u1", first.mSrtUid);
        assertEquals("srt://stream", first.mDataSource);
        assertSame(holder, first.mDisplay);
        // After start and prepare, only event 0 has reached the listener.
        assertEquals(Arrays.asList(0), events);

        // A new URL replaces the engine: the old one stops at once and is released later, which
        // awaitReleased waits for.
        player.start("srt://other");
        assertFalse(first.isPlaying());
        assertNotSame(first, player.mMediaPlayer);
        awaitReleased(first);
    }

    @Test
    public void startPauseAndDisplayReachTheCurrentPlayer() {
        IjkMediaPlayer engine = startPrepared();
        // The engine plays after prepare without the test calling start().
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.start();
        assertTrue(player.isPlaying());
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        // A display set after start goes straight to the current engine.
        player.setDisplay(holder);
        assertSame(holder, engine.mDisplay);
    }

    @Test
    public void releaseStopsPlayerTickAndListeners() throws Exception {
        IjkMediaPlayer engine = startPrepared();
        // release clears the engine and both listeners at once. The 2 s idle below would run two
        // ticks if the quality tick were still scheduled, yet no report arrives.
        player.release();

        assertFalse(engine.isPlaying());
        assertNull(player.mMediaPlayer);
        assertNull(player.mOnPlayEventListener);
        assertNull(player.mOnQualityListener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(reports.isEmpty());
        awaitReleased(engine);
    }

    @Test
    public void playEventsCountStallsOnlyAfterFirstFrame() {
        player.start("srt://stream");
        // Prepare runs 350 ms after start, so mPreparedTime is 350.
        advance(350);
        shadowOf(Looper.getMainLooper()).idle();
        IjkMediaPlayer engine = (IjkMediaPlayer) player.mMediaPlayer;
        // This stall comes before the first frame, so it does not add to blockCnt.
        engine.postInfo(701, 0);
        engine.postInfo(702, 0);
        // The first frame arrives 350 + 150 = 500 ms after start, which becomes mFirstFrameTime.
        advance(150);
        engine.postInfo(3, 0);
        engine.postInfo(10002, 0);
        engine.postInfo(701, 0);
        engine.postInfo(702, 0);

        // Of the two 701/702 pairs, only the one after info 3 counts, leaving blockCnt at 1.
        assertEquals(Arrays.asList(0, 2, 1, 4, 5), events);
        assertEquals(350, player.mPreparedTime);
        assertEquals(500, player.mFirstFrameTime);
        assertEquals(1, player.mQuality.blockCnt);
    }

    @Test
    public void engineErrorReachesListenerAsSdkCode() {
        startPrepared().postError(1, -110);
        assertEquals(Arrays.asList(1001016), errors);

        // An empty URL makes setDataSource throw an IOException, which reaches the listener as
        // ERROR_IO_ERROR.
        player.start("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1001016, LinkvError.ERROR_IO_ERROR), errors);
    }

    @Test
    public void errorTableCoversEachKindOfEntry() {
        IjkMediaPlayer engine = startPrepared();
        // Each posted code gives exactly one error, in posting order, so the expected list lines
        // up with this array.
        for (int code : new int[] {-1482175992, -49, -1, 12345}) {
            engine.postError(1, code);
        }
        assertEquals(Arrays.asList(1001014, 1001002, 1001001, 1009001), errors);
    }

    @Test
    public void videoSizeReachesListener() {
        List<String> sizes = new ArrayList<>();
        player.setOnVideoSizeChangedListener((w, h) -> sizes.add(w + "x" + h));
        // postVideoSize also stores the size on the engine, which is where the quality report gets
        // its width.
        startPrepared().postVideoSize(1280, 720, 1, 1);
        assertEquals(Arrays.asList("1280x720"), sizes);
    }

    /**
     * The player reads the JSON text from the "info" key of the Bundle.
     */
    private boolean invoke(IjkMediaPlayer engine, int what, String info) {
        Bundle args = new Bundle();
        args.putString("info", info);
        return engine.onNativeInvoke(what, args);
    }

    @Test
    public void latencyIsNetworkTimeLessEncoderTime() {
        // Network time is set to 1000000 at the current elapsedRealtime; since the Robolectric
        // clock does not move on its own, it is still 1000000 when et arrives.
        NtpTimeSync.getInstance().updateOffset(1_000_000, SystemClock.elapsedRealtime());
        IjkMediaPlayer engine = startPrepared();
        // Delay is 1000000 − 999700 = 300 ms; the true result means code 74752 was handled.
        assertTrue(invoke(engine, 74752, "{\"et\": 999700}"));
        assertEquals(300, player.getPlayQuality().delay);
    }

    @Test
    public void latencyOutsideBoundsOrMalformedKeepsLastValue() {
        NtpTimeSync.getInstance().updateOffset(1_000_000, SystemClock.elapsedRealtime());
        IjkMediaPlayer engine = startPrepared();
        invoke(engine, 74752, "{\"et\": 999700}");
        // et 1000000 would give 0 and et 900000 would give 100000; both fall outside the bounds
        // and are dropped.
        invoke(engine, 74752, "{\"et\": 1000000}");
        invoke(engine, 74752, "{\"et\": 900000}");
        // Unparsable text is still reported as handled, yet it leaves the latency unchanged.
        assertTrue(invoke(engine, 74752, "{et"));
        // Code 1 is not handled, so its et is never read and the latency stays 300.
        assertFalse(invoke(engine, 1, "{\"et\": 999900}"));
        assertEquals(300, player.mlatency);
    }

    @Test
    public void qualityTickReportsOnlyWhilePlaying() {
        IjkMediaPlayer engine = startPrepared();
        engine.mTcpSpeed = 250000;
        engine.mVideoOutputFramesPerSecond = 24.5f;
        engine.postVideoSize(1280, 720, 1, 1);
        // The first report comes within 100 ms of prepare, and later ones come 1 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(1, reports.size());
        PlayQosInfo quality = reports.get(0);
        assertEquals(2000, quality.vkbps);
        assertEquals(1280, quality.width);
        // Decode FPS was never set, so it prints as .00.
        assertTrue(quality.toString().contains("FPS(Decode/Output) = .00 / 24.50\nSpeed = 2000kbps"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, reports.size());
        player.pause();
        // While paused, the tick sends nothing for 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, reports.size());
    }

    @Test
    public void stallAccountingPairsStartsAndEnds() {
        PlayQosInfo quality = new PlayQosInfo();
        // An end with no open stall adds nothing.
        quality.bufferingEnd();
        quality.bufferingStart();
        advance(400);
        quality.bufferingStart();
        advance(200);
        quality.bufferingEnd();
        // blockCnt reaches 2 from the two starts, but blockTime is 400 + 200 = 600, timed from the
        // first start. So a repeated start does not restart the timer, and the extra end adds no
        // time.
        quality.bufferingEnd();
        assertEquals(2, quality.blockCnt);
        assertEquals(600, quality.blockTime);

        quality.clear();
        assertEquals(0, quality.blockCnt);
        assertEquals(0, quality.blockTime);
    }
}
