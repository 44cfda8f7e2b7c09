/*
 * Holds one playback quality snapshot plus stall accounting. bufferingStart and bufferingEnd pair
 * up to count stalls and sum their milliseconds. clear resets only that accounting, and toString
 * renders the figures as multi-line text.
 */
package com.lanvitor.player.lvplayer;

import android.os.SystemClock;

import java.text.DecimalFormat;

public class PlayQosInfo {
    /**
     * Resets only the stall fields; the snapshot figures keep their values until refilled.
     */
    public void clear() {
        blockCnt = 0;
        blockTime = 0;
        mLastBufferingStartTime = 0;
    }
    public void playStart() {

    }

    /**
     * An unmatched earlier start is closed first. Example: starts at 1000 and 1400, then an end at
     * 1600, give blockCnt 2 and blockTime 400 + 200 = 600.
     */
    public void bufferingStart() {
        if (mLastBufferingStartTime > 0) {
            bufferingEnd();
        }
        mLastBufferingStartTime = SystemClock.elapsedRealtime();
        blockCnt++;
    }

    /**
     * An end with no open start is ignored. The long duration is added to the int blockTime
     * through compound assignment, which narrows it.
     */
    public void bufferingEnd() {
        if (mLastBufferingStartTime > 0) {
            long dt = SystemClock.elapsedRealtime() - mLastBufferingStartTime;
            blockTime += dt;
            mLastBufferingStartTime = 0;
        }
    }

    public String serverIp;
    public long pktRecvLossTotal ;
    public int blockCnt = 0;
    /**
     * Sum of stall durations in milliseconds.
     */
    public int blockTime = 0;
    public String url;


    public long vCachePkt;
    public long vCacheTime;
    public long vCacheSize;


    public long aCachePkt;
    public long aCacheTime;
    public long aCacheSize;

    public double vdecFps;
    public double vrndFps;
    public long vkbps;
    public long pktLostRate;
    public long preparedTime;
    public long firstFrameTime;
    public int rtt;
    public int delay;
    /**
     * 0 means no stall is open; any nonzero elapsedRealtime marks one as open.
     */
    public long mLastBufferingStartTime;


    public int width;
    public int height;
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // "#.00" keeps two decimals and drops a zero integer part, so 29.5 prints "29.50" and 0.5
        // prints ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        sb.append("serverIp:").append(serverIp).append('\n');
        sb.append(" w:").append(width).append(" h:").append(height).append('\n');
        sb.append("prepared:").append(preparedTime).append(" ms");
        sb.append("， firstFrame:").append(firstFrameTime).append(" ms");
        sb.append(",pktLoss:").append(pktRecvLossTotal).append('\n');
        sb.append("blockcnt:").append(blockCnt).append(" blocktime:").append(blockTime).append('\n');
        sb.append("CACHE:A = ").append(aCacheTime).append(" ms, ").append(aCachePkt).append(" packets, ").append(aCacheSize).append(" bytes").append('\n');
        sb.append("CACHE:V = ").append(vCacheTime).append(" ms").append(", ").append(vCachePkt).append(" packets, ").append(vCacheSize).append(" bytes").append('\n');
        sb.append("FPS(Decode/Output) = ").append(df.format(vdecFps)).append(" / ").append(df.format(vrndFps)).append('\n');
        sb.append("Speed = ").append(vkbps).append("kbps").append('\n');
        sb.append("Delay = ").append(delay).append("ms").append('\n');
        return sb.toString();
    }
}
