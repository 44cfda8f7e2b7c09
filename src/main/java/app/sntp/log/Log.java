/*
 * Logging entry points whose bodies are empty, so calls produce no output.
 */
package app.sntp.log;

public class Log {

    public static void info(String tag, String msg) {
    }

    public static void debug(String tag, String msg) {
    }
}
