/*
 * Supplies the Google advertising identifier and its limit-ad-tracking flag through IdClient, as
 * one lazily created instance per process. getInfo makes the Play services call once and caches
 * the result. getId and hasId only read that cache and never fetch, so they report nothing until a
 * getInfo call has succeeded. isAvailable separately caches whether MRGSReflection.isClassExists
 * passes for CLASS_NAME and Play services reports SUCCESS.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.identifier.IdClient;

public final class GoogleAdvertisingIdClient implements IdClient {
    private static final String CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
    private static volatile IdClient instance;

    /**
     * Written once under the instance lock after a successful fetch; a failed fetch leaves it null
     * so the next getInfo retries.
     */
    @Nullable
    private volatile Info info = null;
    /**
     * Tri-state: null until first checked, then the cached answer for the life of the instance,
     * including a cached FALSE after an exception.
     */
    private volatile Boolean isAvailable = null;

    private static final class GoogleInfo implements Info {
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        /**
         * Copies the id and flag out of the Play services result at construction, so later reads
         * never touch that object.
         */
        private GoogleInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.Info info) {
            this.advertisingId = info.getId();
            this.isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }

        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    public static IdClient getClient() {
        if (instance == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                if (instance == null) {
                    instance = new GoogleAdvertisingIdClient();
                }
            }
        }
        return instance;
    }

    GoogleAdvertisingIdClient() {
        // Prevent direct constructor call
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
        // The fast path reads the volatile field without locking; the re-read inside the block
        // stops two racing threads from both calling the blocking Play services method.
        if (info == null) {
            synchronized (GoogleAdvertisingIdClient.this) {
                ref = info;
                if (ref == null) {
                    // Possibly may throw exception. Will be rethrown via @throws Exception
                    ref = new GoogleAdvertisingIdClient.GoogleInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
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
            synchronized (GoogleAdvertisingIdClient.this) {
                ref = isAvailable;
                if (ref == null) {
                    try {
                        // The && short-circuits: if MRGSReflection.isClassExists returns false,
                        // GoogleApiAvailability is never touched. Example: class check passes and
                        // status is SUCCESS gives TRUE; class check passes and any other status
                        // gives FALSE.
                        ref = MRGSReflection.isClassExists(CLASS_NAME) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                        isAvailable = ref;
                    } catch (Throwable throwable) {
                        MRGSLog.warning("GAID is not available: cause: " + throwable);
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
