/*
 * Playback settings shared by every LinkvPlayer through setPlayConfig: the SRT uid and flag, and
 * the probe size and start and max cache durations that createPlayer hands to the player's
 * options.
 */
package com.lanvitor.player.lvplayer;

public class LinkvConfig {

    public String uid;
    public boolean useSCDN;
    public long probeSize;
    public long startCacheDuration;
    public long maxCacheDuration;
}
