/*
 * Tests the NtpTimeSync singleton through its static and package-private state. setUp drops the
 * instance, so each test builds a new one. One test syncs against an NTP server on this machine.
 * The other runs syncTask directly with no servers and watches the retry delay grow.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NtpTimeSyncTest {

    @Before
    public void setUp() {
        // instance is static, so without this a singleton from an earlier test would carry its
        // handler and backoff over.
        NtpTimeSync.instance = null;
    }

    @Test
    public void networkTimeComesFromTheServerAfterFirstSync() throws Exception {
        NtpTimeSync.ntpServers = new ArrayList<>(List.of("127.0.0.1"));
        // Before any successful sync, getNetworkTime gives -1.
        assertEquals(-1, NtpTimeSync.getNetworkTime());

        NtpTimeSync.start();
        // Waits up to 300 rounds of 10 ms, about 3 s, letting main-looper tasks run and real time
        // pass; the loop ends early once a time is known.
        for (int i = 0; i < 300 && NtpTimeSync.getNetworkTime() < 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        assertTrue(Math.abs(NtpTimeSync.getNetworkTime() - System.currentTimeMillis()) < 2000);
    }

    @Test
    public void failedRoundsRetryWithDelayGrowingTo30Seconds() {
        NtpTimeSync.ntpServers = new ArrayList<>();
        NtpTimeSync sync = NtpTimeSync.getInstance();
        sync.handler = new Handler(Looper.getMainLooper());
        sync.backoffMs = 500;

        // With an empty server list the round fails: backoff goes at once from 500 to 1000, and
        // the retry runs 500 ms later, after the old value, raising it to 1500.
        sync.syncTask.run();
        assertEquals(1000, sync.backoffMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1000, sync.backoffMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1500, sync.backoffMs);

        // Each failed round adds 500 ms, so 60 rounds from 1500 would reach 31500; getting 30000
        // shows the cap.
        for (int i = 0; i < 60; i++) {
            sync.syncTask.run();
        }
        assertEquals(30000, sync.backoffMs);
    }
}
