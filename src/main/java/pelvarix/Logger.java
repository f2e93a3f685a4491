/*
 * Sends the SDK's log calls to android.util.Log under the tag the caller gives, with one method
 * for each level.
 */
package pelvarix;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log.
 */
public final class Logger {

    public static void debug(String tag, String msg) {
        // String.valueOf turns a null message into the text null before it is passed to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, String.valueOf(msg), throwable);
    }

    public static void debugThrowable(String tag, String msg, Throwable throwable) {
        Log.d(tag, String.valueOf(msg), throwable);
    }
}
