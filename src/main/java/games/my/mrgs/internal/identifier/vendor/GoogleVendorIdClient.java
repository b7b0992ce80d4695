/*
 * Obtains the Google app set identifier and serves it through IdClient, with a fixed false
 * limit-ad-tracking flag. getInfo turns the asynchronous AppSet Task into a blocking call.
 * fetchAppSetIdBlocking hands a TaskRunner that polls the Task to this instance's single-thread
 * executor and waits up to 15 seconds for it. The first successful result is cached and reused,
 * and getId and hasId read only that cache. isAvailable separately caches whether
 * MRGSReflection.isClassExists passes for CLASS_NAME and Play services reports SUCCESS.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class GoogleVendorIdClient implements IdClient {
    private static final String CLASS_NAME = "com.google.android.gms.appset.AppSet";
    private static volatile IdClient instance;

    /**
     * One worker thread per client instance; since getClient hands out a single instance, every
     * fetch runs its polling loop on this same thread, one after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Nullable
    private volatile Info info = null;
    private volatile Boolean isAvailable = null;

    private static final class GoogleInfo implements Info {
        /**
         * Constant false; only the id comes from AppSet.
         */
        private final boolean isLimitAdTrackingEnabled = false;
        private final String vendorId;

        private GoogleInfo(@NonNull String vendorId) {
            this.vendorId = vendorId;
        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    /**
     * Adapts a Play services Task to a Callable by sleeping in 500 ms steps until it completes.
     * Example: a Task finishing at 1.2 s is seen on the check near 1.5 s. A failed Task rethrows
     * its own exception, or IllegalStateException when it reports none.
     */
    private static class TaskRunner implements Callable<AppSetIdInfo> {
        final Task<AppSetIdInfo> task;

        private TaskRunner(final Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            while (!task.isComplete()) {
                Thread.sleep(500);
            }

            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                Exception ex = task.getException();
                if (ex != null) {
                    throw ex;
                } else {
                    throw new IllegalStateException();
                }
            }
        }
    }

    public static IdClient getClient() {
        if (instance == null) {
            synchronized (GoogleVendorIdClient.class) {
                if (instance == null) {
                    instance = new GoogleVendorIdClient();
                }
            }
        }
        return instance;
    }

    GoogleVendorIdClient() {
        // Prevent direct constructor call
    }

    @NonNull
    String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
        Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
        Callable<AppSetIdInfo> callable = new TaskRunner(task);

        FutureTask<AppSetIdInfo> futureTask = new FutureTask<>(callable);
        // Submitting the FutureTask itself lets its own get receive the result; the Future
        // returned by submit is not used.
        executorService.submit(futureTask);
        // Blocks the caller, not the worker. A timeout raises TimeoutException, and an exception
        // from TaskRunner arrives wrapped in ExecutionException; both pass up to getInfo's caller.
        AppSetIdInfo idInfo = futureTask.get(15, TimeUnit.SECONDS);

        return idInfo.getId();
    }

    @Nullable
    @Override
    public String getId() {
        if (info != null) {
            return info.getId();
        }
        return null;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // Double-checked locking on a volatile property
        MRGSLog.function();
        Info ref;
        if (info == null) {
            // The monitor is held across the whole blocking fetch, so a concurrent isAvailable
            // that needs the lock waits until the fetch returns or times out.
            synchronized (GoogleVendorIdClient.this) {
                ref = info;
                if (ref == null) {
                    // Possibly may throw exception. Will be rethrown via @throws Exception
                    String vendorId = fetchAppSetIdBlocking(context);
                    ref = new GoogleInfo(vendorId);
                    // Only reached when the fetch returned, so an exception leaves info null and
                    // the next getInfo retries.
                    info = ref;
                }
            }
        } else {
            ref = info;
        }
        return ref;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        // Double-checked locking on a volatile property
        Boolean ref;
        if (isAvailable == null) {
            synchronized (GoogleVendorIdClient.this) {
                ref = isAvailable;
                if (ref == null) {
                    try {
                        // Because of the short-circuit, GoogleApiAvailability is only queried
                        // after the class check passes; any Throwable is cached below as FALSE.
                        ref = MRGSReflection.isClassExists(CLASS_NAME) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                        isAvailable = ref;
                    } catch (Throwable throwable) {
                        MRGSLog.warning("ASID is not available, cause: " + throwable);
                        ref = Boolean.FALSE;
                        isAvailable = ref;
                    }
                }
            }
        } else {
            ref = isAvailable;
        }
        return ref != null && ref;
    }
}
