package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.concurrent.Callable;

public final class MRGSThreadUtil {

    private MRGSThreadUtil() {
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(@NonNull Runnable task) {
        ThreadUtils.runOnUiThread(task);
    }

    /**
     * Always posts to the main looper, even from the main thread.
     */
    public static void invokeInUiThread(@NonNull Runnable task) {
        UiHandler.HANDLER.post(task);
    }

    public static boolean isMainThread() {
        return ThreadUtils.isMainThread();
    }

    public static void sleepSilently(long millis) {
        ThreadUtils.sleepSafe(millis);
    }

    public static void invokeInBackground(@NonNull Runnable task) {
        ThreadUtils.invokeInBackground(task);
    }

    /**
     * The result arrives on the main looper; a null result or an exception arrives as an empty
     * Optional.
     */
    public static <T> void invokeInBackground(@NonNull Callable<T> task, @NonNull MRGSAction<T> callback) {
        ThreadUtils.invokeInBackground(task, callback);
    }

    private static final class UiHandler {
        static final Handler HANDLER = new Handler(Looper.getMainLooper());
    }
}
