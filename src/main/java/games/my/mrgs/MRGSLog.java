package games.my.mrgs;

import android.util.Log;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * Leveled logging of the SDK under the tag "MRGService".
 */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    @Nullable
    private static volatile MRGSLogger fileLogger;

    private MRGSLog() {
    }

    /**
     * Every message logged from now on is also written through the logger; null stops that.
     */
    public static void setFileLogger(@Nullable MRGSLogger logger) {
        fileLogger = logger;
    }

    private static void toFile(String level, String message, Throwable throwable) {
        MRGSLogger logger = fileLogger;
        if (logger != null) {
            logger.log(level + " " + message + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : ""));
        }
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
        toFile("D", message, null);
    }

    /**
     * Verbose debug output.
     */
    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
        toFile("V", message, null);
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
        toFile("W", message, null);
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
        toFile("E", message, null);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
        toFile("E", message, throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
        toFile("E", String.valueOf(throwable), throwable);
    }

    /**
     * Logs the class and method that called it.
     */
    public static void function() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length > 1) {
            Log.d(TAG, trace[1].getClassName() + "." + trace[1].getMethodName());
        }
    }

    /**
     * Logs the message with the current stack.
     */
    public static void printStackTrace(String message) {
        Log.w(TAG, String.valueOf(message), new Throwable(message));
    }
}
