/*
 * Integer codes 0 to 5 for player playback events: prepared, first audio render, first rendered
 * start, completion, and loading start and end.
 */
package com.lanvitor.player.lvplayer;

public class LinkvEvent {

    public static final int PlayEventPrepared = 0;
    public static final int PlayEventFirstAudioRender = 1;
    public static final int PlayEventFirstRenderedStart = 2;
    public static final int PlayEventCompletion = 3;
    public static final int PlayEventLoadingStart = 4;
    public static final int PlayEventLoadingEnd = 5;
}
