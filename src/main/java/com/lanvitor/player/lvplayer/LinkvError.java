/*
 * Integer error codes for the player. Specific failures use the 1001xxx block, and an unrecognised
 * failure uses 1009001. Each constant holds a distinct value, so a received code maps back to
 * exactly one name here. Callers compare against these constants rather than against the raw
 * numbers.
 */
package com.lanvitor.player.lvplayer;

public class LinkvError {

    public static final int ERROR_OPERATION = 1001001;
    public static final int ERROR_PATH = 1001002;
    public static final int ERROR_INTERRUPT_BY_SYSTOM = 1001003;
    public static final int ERROR_IO_ERROR = 1001004;
    public static final int ERROR_NO_MEM = 1001005;
    public static final int ERROR_PERMISSION = 1001006;
    public static final int ERROR_ARGUMENT = 1001007;
    public static final int ERROR_BROKEN_PIPE = 1001008;
    public static final int ERROR_NETWORK_UNREACHABLE = 1001009;
    public static final int ERROR_NO_BUFFER = 1001010;
    public static final int ERROR_SOCKET_NO_CONNECT = 1001011;
    public static final int ERROR_TIMER_EXPIRED = 1001012;
    public static final int ERROR_HOST = 1001013;
    public static final int ERROR_NO_STREAM = 1001014;
    public static final int ERROR_CONNECT_REFUSED = 1001015;
    public static final int ERROR_TIMEOUT = 1001016;
    public static final int ERROR_INVALID_DATA = 1001018;
    public static final int ERROR_EOF = 1001019;
    public static final int ERROR_EXIT = 1001020;
    public static final int ERROR_PROTOCOL_NOT_FOUND = 1001021;
    /**
     * Sits in its own 1009xxx block, so checks for the 1001xxx range will not match it.
     */
    public static final int ERROR_UNKNOWN = 1009001;
}
