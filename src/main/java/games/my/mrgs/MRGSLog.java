package games.my.mrgs;

import android.util.Log;

/**
 * Leveled logging of the SDK under the tag "MRGService".
 */
public final class MRGSLog {

    private static final String TAG = "MRGService";

    private MRGSLog() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Verbose debug output.
     */
    public static void vp(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    public static void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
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
