/*
 * Fetches the id from OpenDevice's getOdid Task and exposes it as an IdClient whose
 * limit-ad-tracking flag is always false. The asynchronous HMS Task is made synchronous:
 * fetchOdidBlocking gives a polling TaskRunner to this instance's own single-thread executor and
 * waits at most 15 seconds. getInfo caches the first successful HuaweiInfo under the instance
 * lock, and getId and hasId only consult that cache. isAvailable caches, once per instance,
 * whether the class check and HMS availability both succeed.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class HuaweiVendorIdClient implements IdClient {
    private static final String CLASS_NAME = "com.huawei.hms.opendevice.OpenDevice";
    private static volatile IdClient instance;

    /**
     * Worker for TaskRunner; one per instance of a lazily shared client, so every fetch is
     * serialized onto one thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Nullable
    private volatile Info info = null;
    private volatile Boolean isAvailable = null;

    private static final class HuaweiInfo implements Info {
        /**
         * Never set from the HMS result; every HuaweiInfo reports false.
         */
        private final boolean isLimitAdTrackingEnabled = false;
        private final String vendorId;

        private HuaweiInfo(@NonNull String vendorId) {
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
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    /**
     * Waits for an HMS Task by checking isComplete every 500 ms, so completion is noticed up to
     * half a second late. On failure it rethrows the Task's exception, or an IllegalStateException
     * if there is none. An interrupt during sleep ends the wait with InterruptedException.
     */
    private static class TaskRunner implements Callable<OdidResult> {
        final Task<OdidResult> task;

        private TaskRunner(final Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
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
            synchronized (HuaweiVendorIdClient.class) {
                if (instance == null) {
                    instance = new HuaweiVendorIdClient();
                }
            }
        }
        return instance;
    }

    HuaweiVendorIdClient() {
        // Prevent direct constructor call
    }

    @NonNull
    String fetchOdidBlocking(@NonNull Context context) throws Exception {
        // Obtained on the calling thread inside getInfo's lock; only the waiting runs on the
        // executor.
        Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();

        Callable<OdidResult> callable = new TaskRunner(task);

        FutureTask<OdidResult> futureTask = new FutureTask<>(callable);
        executorService.submit(futureTask);
        // The calling thread blocks here. Example: a Task that never completes yields
        // TimeoutException after 15 s, and a Task failing with some exception yields
        // ExecutionException carrying it as the cause.
        OdidResult odidResult = futureTask.get(15, TimeUnit.SECONDS);

        return odidResult.getId();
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
        // A cached result with a null id makes this false, and getInfo will not fetch again on
        // this instance.
        return info != null && info.getId() != null;
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        // Double-checked locking on a volatile property
        MRGSLog.function();
        Info ref;
        if (info == null) {
            // getInfo and isAvailable share this monitor, so an availability check can stall
            // behind a fetch for as long as fetchOdidBlocking blocks.
            synchronized (HuaweiVendorIdClient.this) {
                ref = info;
                if (ref == null) {
                    // Possibly may throw exception. Will be rethrown via @throws Exception
                    String vendorId = fetchOdidBlocking(context);
                    ref = new HuaweiInfo(vendorId);
                    // Skipped when fetchOdidBlocking throws, keeping info null so a later call can
                    // retry.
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
            synchronized (HuaweiVendorIdClient.this) {
                ref = isAvailable;
                if (ref == null) {
                    try {
                        // If isClassExists returns false, the HMS availability call is skipped.
                        // Either way the outcome, or FALSE after any Throwable, is stored for the
                        // life of the instance.
                        ref = MRGSReflection.isClassExists(CLASS_NAME) && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS;
                        isAvailable = ref;
                    } catch (Throwable throwable) {
                        MRGSLog.warning("OAID is not available, cause: " + throwable);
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
