/*
 * Keeps a process-wide offset between the device's elapsed-realtime clock and network time, and
 * refreshes it in the background. start() creates the shared instance's handler thread and
 * schedules syncTask. syncTask asks each listed server in turn through SntpClient until one
 * answers, stores the network time minus its elapsed-realtime reference, and then schedules itself
 * again. getNetworkTime() adds that offset to the current elapsed realtime, or returns -1 until a
 * first sync has succeeded.
 */
package app.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.ArrayList;

public class NtpTimeSync {
    public static ArrayList<String> ntpServers = new ArrayList<>();
    public static NtpTimeSync instance;
    public static final Object LOCK = new Object();
    public Handler handler;
    public HandlerThread thread;
    public long backoffMs;
    public boolean started;
    /**
     * Network time minus elapsed realtime at the moment of the sample; it is only read when
     * hasOffset is true. Both are volatile and written in that order, so a reader on another
     * thread that sees hasOffset true also sees the offset.
     */
    public volatile long timeOffset = -1;
    public volatile boolean hasOffset = false;

    static {
        ntpServers.add("pool.ntp.org");
        ntpServers.add("north-america.pool.ntp.org");
        ntpServers.add("europe.pool.ntp.org");
    }

    public static NtpTimeSync getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new NtpTimeSync();
            }
            return instance;
        }
    }

    public static void start() {
        getInstance().startSync();
    }

    public static long getNetworkTime() {
        return getInstance().getCorrectedTime();
    }

    public Runnable syncTask = new Runnable() {
        public void run() {
            // Drops any still-pending copy of this task, so at most one stays queued after each
            // run.
            handler.removeCallbacks(this);
            boolean succ = false;
            long interval = -1;
            SntpClient client = new SntpClient();
            for (String serverName : ntpServers) {
                if (client.queryServer(serverName, 5000)) {
                    succ = true;
                    break;
                }
            }
            // After a success the next sync waits 5 minutes and the retry delay resets to 500 ms.
            // After a failure the delay grows by 500 ms per attempt (500, 1000, 1500 ...) up to 30
            // s.
            if (succ) {
                updateOffset(client.getNtpTime(), client.getNtpTimeRef());
                interval = 5 * 60 * 1000; // 5 mins
                backoffMs = 500;
            } else {
                interval = backoffMs;
                backoffMs = Math.min(30 * 1000, backoffMs + 500);
            }
            if (interval > 0) {
                handler.postDelayed(this, interval);
            }
        }
    };

    public long getCorrectedTime() {
        return toNetworkTime(SystemClock.elapsedRealtime());
    }

    public long toNetworkTime(long elapsed) {
        return hasOffset ? elapsed + timeOffset : -1;
    }

    public final void startSync() {
        // Repeat calls do nothing, so one thread and one chain of scheduled tasks are created.
        if (!started) {
            backoffMs = 500;
            thread = new HandlerThread("NetTimeHelper.updateThread");
            thread.start();
            started = true;
            handler = new Handler(thread.getLooper());
            handler.postDelayed(syncTask, 10);
        }
    }

    public final void updateOffset(long ntpTime, long ntpTimeRef) {
        timeOffset = ntpTime - ntpTimeRef;
        hasOffset = true;
    }
}
