/*
 * Produces a stable device identifier and caches it in memory and in OpenUDIDStorage.
 * retrieveOpenUDID answers at once from memory. Otherwise a single-thread executor tries, in
 * order: the stored value, an id shared by another app through MRGSOpenUdidClient, the advertising
 * id, the vendor id, and finally a locally generated device id. Whichever succeeds first is
 * stored. setPlatform and setAnonymizationEnabled should be called before a lookup reaches
 * generation, since they steer the local step. Results go back on the UI thread when the request
 * came from it.
 */
package games.my.mrgs.internal.identifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class OpenUDID {

    @NonNull
    private static final String FACEBOOK_ID_KEY = "fbid";
    @NonNull
    private static final String TAG = "OpenUDID";
    /**
     * Bounds the retries after a TimeoutException in tryRetrieveInfo. With a 3 s step the waits
     * are 3 s, 6 s and 9 s, so each client gets up to four attempts and 18 s of sleep.
     */
    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @Nullable
    private static OpenUDID instance = null;
    /**
     * volatile because it is written on the executor thread and read by retrieveOpenUDID on caller
     * threads.
     */
    @Nullable
    private volatile String openUDID;
    @NonNull
    private final OpenUDIDStorage storage;
    /**
     * One worker thread serialises lookups. A queued request runs after the earlier one and finds
     * openUDID already set, unless that earlier one ended with null.
     */
    @NonNull
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    @Nullable
    private MRGSPlatform platform;
    /**
     * Package-private and also set through setAnonymizationEnabled; when true,
     * generateDeviceIdDefault skips the Android ID.
     */
    boolean isAnonymizationEnabled = false;

    private OpenUDID() {
        storage = new OpenUDIDStorage();
    }

    @VisibleForTesting
    OpenUDID(@NonNull OpenUDIDStorage storage) {
        this.storage = storage;
    }

    /**
     * inUiThread records whether the original call came from the main thread. Main-thread callers
     * get the callback posted back there; background callers get it on the executor thread.
     */
    private void delegateResult(@NonNull Consumer<String> consumer, @Nullable String openUdid, boolean inUiThread) {
        if (inUiThread) {
            MRGSThreadUtil.invokeInUiThread(() -> consumer.accept(openUdid));
        } else {
            consumer.accept(openUdid);
        }
    }

    @NonNull
    private String generateDeviceIdFacebookCloud() {
        // The UUID is kept in user defaults under "fbid", so on FACEBOOK_CLOUD the id is created
        // once and then reused.
        String deviceId = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            MRGS.setUserDefaults(FACEBOOK_ID_KEY, deviceId);
        }
        return deviceId;
    }

    @SuppressLint("NewApi")
    @Nullable
    private String generateDrmDeviceId() {
        MediaDrm drm = null;
        try {
            UUID uuid = new UUID(-1301668207276963122L, -6645017420763422227L);
            drm = new MediaDrm(uuid);
            return UUID.nameUUIDFromBytes(drm.getPropertyByteArray("deviceUniqueId")).toString();
        } catch (Exception e) {
           MRGSLog.error("Couldn't generate device id with MediaDrm, cause: " + e);
        } finally {
            if (drm != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    drm.close();
                } else {
                    drm.release();
                }
            }
        }
        return null;
    }

    @NonNull
    private String getAndroidId(@NonNull Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null setting becomes an empty string, so callers can check its length without a null
        // test.
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

    @NonNull
    public static OpenUDID getInstance() {
        if (instance == null) {
            synchronized (OpenUDID.class) {
                if (instance == null) {
                    instance = new OpenUDID();
                }
            }
        }
        return instance;
    }

    private void retrieveOpenUDIDInternal(@NonNull final Context context, @NonNull final Consumer<String> consumer) {
        final boolean mainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            // check memory
            if (openUDID != null) {
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            // try access shared storage
            String cachedOpenUDID = storage.getOpenUDID();
            // A stored value listed in IdClient.INVALID_IDS is ignored and the chain continues, so
            // an invalid id gets replaced.
            if (cachedOpenUDID != null && !IdClient.INVALID_IDS.contains(cachedOpenUDID)) {
                openUDID = cachedOpenUDID;
                MRGSLog.d(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            // try read external UDIDs
            try {
                final MRGSOpenUdidClient sharedUdidClient = MRGSOpenUdidClient.getClient(context);
                if (sharedUdidClient.isServiceAvailable()) {
                    final String sharedUdid = sharedUdidClient.getOpenUDIDBlocking();
                    if (MRGSStringUtils.isNotEmpty(sharedUdid)) {
                        MRGSLog.d(TAG + "#retrieveOpenUDID, got UDID from another application");
                        this.openUDID = sharedUdid;
                        storage.setOpenUDID(openUDID);
                        delegateResult(consumer, openUDID, mainThread);
                        return;
                    }
                } else {
                    MRGSLog.d(TAG + "#retrieveOpenUDID, shared udid service is not available.");
                }
            } catch (Throwable th) {
                MRGSLog.d(TAG + "#retrieveOpenUDID, get shared udid failed, cause: " + th);
            }

            // try generate UDIDs
            if (!AdvertisingIdClientWrapper.isInitialized() || !VendorIdClientWrapper.isInitialized()) {
                MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                delegateResult(consumer, null, mainThread);
                return;
            }

            // Retries inside tryRetrieveInfo sleep on the single executor thread, so queued
            // requests wait meanwhile.
            String advertisingIdInfo = tryRetrieveInfo(context, AdvertisingIdClientWrapper.getClient(), 0);
            if (MRGSStringUtils.isNotEmpty(advertisingIdInfo) && !IdClient.INVALID_IDS.contains(advertisingIdInfo)) {
                this.openUDID = advertisingIdInfo;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            String vendorIdInfo = tryRetrieveInfo(context, VendorIdClientWrapper.getClient(), 0);
            if (MRGSStringUtils.isNotEmpty(vendorIdInfo) && !IdClient.INVALID_IDS.contains(vendorIdInfo)) {
                this.openUDID = vendorIdInfo;
                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                storage.setOpenUDID(openUDID);
                delegateResult(consumer, openUDID, mainThread);
                return;
            }

            // The local fallback ends the chain with whatever id generateDeviceId returns, and
            // stores it so the next launch is served from storage.
            openUDID = generateDeviceId(context);
            storage.setOpenUDID(openUDID);
            MRGSLog.d(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
            delegateResult(consumer, openUDID, mainThread);
        });
    }

    @NonNull
    String generateDeviceId(@NonNull Context context) {
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        } else {
            return generateDeviceIdDefault(context);
        }
    }

    @NonNull
    public String generateDeviceIdDefault(Context context) {
        // Reuses an id saved under "OpenUdid" in user defaults, so the selection below is made
        // only once while that value persists.
        String deviceId = MRGS.getUserDefaults("OpenUdid", null);
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            return deviceId;
        }

        if (!isAnonymizationEnabled) {
            final String androidId = getAndroidId(context);
            // Accepts the Android ID only if it has at least 15 characters and differs from one
            // excluded value. For example, an empty string from getAndroidId fails the length
            // check and moves on to MediaDrm.
            if (!androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
                deviceId = androidId;
            }
        }

        if (MRGSStringUtils.isEmpty(deviceId)) {
            deviceId = generateDrmDeviceId();
        }

        if (MRGSStringUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }

        MRGS.setUserDefaults("OpenUdid", deviceId);
        return deviceId;
    }

    public void retrieveOpenUDID(@NonNull Context context, @NonNull Consumer<String> consumer) {
        // This fast path skips the executor, so a cached id reaches the consumer synchronously on
        // the calling thread.
        if (openUDID != null) {
            consumer.accept(openUDID);
            return;
        }
        retrieveOpenUDIDInternal(context, consumer);
    }

    public void setAnonymizationEnabled(boolean anonymizationEnabled) {
        this.isAnonymizationEnabled = anonymizationEnabled;
    }

    public void setPlatform(@NonNull MRGSPlatform platform) {
        this.platform = platform;
    }

    /**
     * Sets only the in-memory value; storage is not updated.
     */
    void setUDID(@NonNull String udid) {
        this.openUDID = udid;
    }

    @Nullable
    String tryRetrieveInfo(@NonNull Context context, @NonNull IdClient client, int currentTry) {
        // The simple class name prefixes every log line below.
        final String className = client.getClass().getSimpleName();
        try {
            final IdClient.Info info = client.getInfo(context);
            return info.getId();
        } catch (TimeoutException e) {
            // Example: when try 2 times out, nextTry is 3 and the sleep is RETRY_DELAY * 3 = 9000
            // ms before the final attempt.
            if (currentTry < MAX_TRIES) {
                final int nextTry = currentTry + 1;
                final long millis = RETRY_DELAY * nextTry;
                MRGSThreadUtil.sleepSilently(millis);
                return tryRetrieveInfo(context, client, nextTry);
            }

            MRGSLog.error(className + " Couldn't retrieve id, because of timeout", e);
        } catch (Exception e) {
            MRGSLog.error(className + " Couldn't retrieve id", e);
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(className + " don't have dependencies", e);
        }
        return null;
    }
}
