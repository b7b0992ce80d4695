/*
 * Provides shared background executors and main-thread helpers. invokeInBackground runs work on an
 * internal pool; its Callable overload wraps the task in MainThreadResult, which runs it off the
 * UI thread and posts the outcome to the main looper as an Optional. Exposed offers the same
 * pattern on a separate pool, so app work and internal work do not share threads.
 * getSerialExecutor runs tasks one at a time in submission order. The executors and the handler
 * are created when their holder class is first used.
 */
package games.my.mrgs.internal.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSAction;
import games.my.mrgs.utils.optional.Optional;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Additional thread helper
 */
public final class ThreadUtils
{
    /**
     * Idle seconds after which threads above the core count are released.
     */
    private static final int POOL_ALIVE_TIME_SEC = 5;
    /**
     * Sets the core pool size to the processor count, read once at class load.
     */
    private static final int CORE_COUNT = Runtime.getRuntime().availableProcessors();

    private ThreadUtils()
    {
    }

    public static Executor getSerialExecutor()
    {
        return Internal.SINGLE_THREAD_EXECUTOR;
    }

    public static void invokeInBackground(@NonNull Runnable task)
    {
        Internal.EXECUTOR.execute(task);
    }

    public static <T> void invokeInBackground(@NonNull Callable<T> task,
                                              @NonNull MRGSAction<T> callback)
    {
        MainThreadResult<T> runnable = new MainThreadResult<>(task, callback);
        invokeInBackground(runnable);
    }

    /**
     * Compares against the main looper's thread, which is captured once in UtilHolder.
     */
    public static boolean isMainThread()
    {
        return UtilHolder.MAIN_THREAD == Thread.currentThread();
    }

    /**
     * On the main thread the task runs synchronously, before this method returns; from any other
     * thread it is posted and runs later.
     */
    public static void runOnUiThread(@NonNull Runnable task)
    {
        if (isMainThread())
        {
            task.run();
        }
        else
        {
            Internal.uiHandler.post(task);
        }
    }

    /**
     * An interruption ends the sleep early and is discarded.
     */
    public static void sleepSafe(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /**
     * Internal helper class to handle thread helper
     */
    static final class Internal
    {
        /**
         * Has a single worker thread, so tasks run in order; getDeviceIdBlocking relies on this to
         * serialize its lookups.
         */
        static final Executor SINGLE_THREAD_EXECUTOR = Executors.newSingleThreadExecutor();

        /**
         * The queue is unbounded, so once CORE_COUNT threads are busy, extra tasks wait in it
         * instead of starting new threads.
         */
        static final ThreadPoolExecutor EXECUTOR =
                new ThreadPoolExecutor(
                        CORE_COUNT,
                        Integer.MAX_VALUE,
                        POOL_ALIVE_TIME_SEC,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        new MRGSThreadFactory("MRGS internal thread")
                );

        /**
         * Bound to the main looper; every MainThreadResult callback is posted here.
         */
        final static Handler uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adapts a Callable and its callback into a Runnable: it runs the call on the executor thread
     * and hands the outcome back on the main thread.
     */
    private static final class MainThreadResult<T> implements Runnable
    {
        private final Callable<T> task;
        private final MRGSAction<T> callback;

        MainThreadResult(Callable<T> task, MRGSAction<T> callback)
        {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            try
            {
                T received = task.call();
                // The callback is posted rather than called directly, so it always runs on the
                // main thread; a null result arrives as an empty Optional.
                Internal.uiHandler.post(() -> callback.execute(Optional.ofNullable(received)));
            }
            catch (Exception e)
            {
                MRGSLog.error("MRGSThreadUtil error", e);
                // A task that throws an Exception still gets exactly one callback, carrying an
                // empty Optional.
                Internal.uiHandler.post(() -> callback.execute(Optional.empty()));
            }
        }
    }

    static final class UtilHolder
    {
        static final Thread MAIN_THREAD = Looper.getMainLooper().getThread();
    }

    private static final class MRGSThreadFactory implements ThreadFactory
    {
        private final String name;

        private MRGSThreadFactory(String name)
        {
            this.name = name;
        }

        @Override
        public Thread newThread(@NonNull Runnable r)
        {
            // Every thread from a given factory gets the same name, so threads can be told apart
            // only by pool.
            return new Thread(r, this.name);
        }
    }

    public final static class Exposed
    {
        /**
         * A pool separate from Internal.EXECUTOR with the same sizing, so app tasks cannot delay
         * internal tasks.
         */
        public static final ThreadPoolExecutor EXECUTOR =
                new ThreadPoolExecutor(
                        CORE_COUNT,
                        Integer.MAX_VALUE,
                        POOL_ALIVE_TIME_SEC,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<>(),
                        new MRGSThreadFactory("MRGS app thread")
                );

        public static <T> void invokeInBackground(@NonNull Callable<T> task,
                                                  @NonNull MRGSAction<T> callback)
        {
            MainThreadResult<T> runnable = new MainThreadResult<>(task, callback);
            EXECUTOR.execute(runnable);
        }
    }

}
