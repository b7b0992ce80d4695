/*
 * Gathers device identifiers and properties into string-keyed maps for reporting, and answers
 * single questions about the device, such as which mobile services, advertising IDs and network it
 * has. collectDeviceInfo waits for the OpenUDID callback, then fills a map with device fields on a
 * background thread and merges in collectAdvertisingIds. That method queries the Google, Huawei
 * and Amazon ID clients, each only after its availability check passes. The Google and Huawei
 * service checks and the user agent are cached in static fields under the class lock: the service
 * checks are computed once per process, and the user agent gets at most three tries. Most lookups
 * catch failures and return null, false or an empty value instead of throwing.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.AmazonAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DeviceUtils
{
    /**
     * After three attempts that left the user agent empty, getUserAgent returns the cached empty
     * Optional without trying again.
     */
    private static final int USER_AGENT_MAX_ATTEMPTS = 3;
    /**
     * When true, getAndroidId returns null without reading the ID, so hasAndroidId reports false.
     */
    public static boolean isAnonymizationEnabled;
    /**
     * Stays empty until a read returns non-null. It is written under the class lock but read
     * without it on the fast path.
     */
    private static Optional<String> userAgent = Optional.empty();
    /**
     * Counts reads tried so far. It is only incremented inside the class lock, and only while the
     * user agent is still empty.
     */
    private static int userAgentAttempts = 0;
    /**
     * Null means not yet checked; hasGoogleServices sets it once to true or false. It is volatile
     * so that threads skipping the lock in the double-checked pattern see the published value.
     */
    private static volatile Boolean hasGoogleServices = null;
    /**
     * Null until hasHuaweiServices checks once; volatile for the same double-checked reason as the
     * Google flag.
     */
    private static volatile Boolean hasHuaweiServices = null;

    private DeviceUtils()
    {
    }

    /**
     * The deviceHasGms and deviceHasHms keys are always present. Each ID key is added only when
     * its service flag holds, its client reports available and its info is non-null. Amazon is
     * checked regardless of the Google or Huawei flags. Example: with Google services and no
     * Huawei, the map may hold deviceHasGms=true, gaid, gaidLatStatus, appSetId and
     * deviceHasHms=false.
     */
    @NonNull
    public static Map<String, Object> collectAdvertisingIds()
    {
        Map<String, Object> data = new HashMap<>();

        boolean hasGms = hasGoogleServices();
        data.put("deviceHasGms", hasGms);
        if (hasGms)
        {
            // Checking availability first avoids calling getGaidInfo when the client cannot serve;
            // a null info just leaves both keys out.
            if (isGaidAvailable())
            {
                IdClient.Info gaid = getGaidInfo();
                if (gaid != null)
                {
                    data.put("gaid", gaid.getId());
                    data.put("gaidLatStatus", gaid.isLimitAdTrackingEnabled());
                }
            }
            if (isAsidAvailable())
            {
                IdClient.Info asid = getAsidInfo();
                if (asid != null)
                {
                    data.put("appSetId", asid.getId());
                }
            }
        }

        boolean hasHms = hasHuaweiServices();
        data.put("deviceHasHms", hasHms);
        if (hasHms)
        {
            if (isOaidAvailable())
            {
                IdClient.Info oaid = getOaidInfo();
                if (oaid != null)
                {
                    data.put("oaid", oaid.getId());
                    data.put("oaidLatStatus", oaid.isLimitAdTrackingEnabled());
                }
            }

            if (isOdidAvailable())
            {
                IdClient.Info odid = getOdidInfo();
                if (odid != null)
                {
                    data.put("odid", odid.getId());
                }
            }
        }

        if (isAfidAvailable())
        {
            IdClient.Info afid = getAfidInfo();
            if (afid != null)
            {
                data.put("amazonAdvertisingId", afid.getId());
                data.put("amazonLatStatus", afid.isLimitAdTrackingEnabled());
            }
        }

        return data;
    }

    /**
     * The map is delivered asynchronously: the callback runs on the background thread after
     * OpenUDID is known, not on the caller's thread. A null callback is rejected by
     * Preconditions.checkNotNull before any work starts.
     */
    public static void collectDeviceInfo(Consumer<Map<String, Object>> callback)
    {
        Preconditions.checkNotNull(callback, "Callback cannot be null");
        final MRGSDevice device = MRGSDevice.getInstance();
        device.getOpenUDID(openUdid -> {
            // The map is built off the calling thread because several lookups below, such as the
            // advertising and vendor IDs, are marked WorkerThread.
            MRGSThreadUtil.invokeInBackground(() -> {
                Map<String, Object> data = new HashMap<>();
                data.put("openUDID", openUdid);
                data.put("screenScale", 1);
                data.put("udid", getDeviceIdOrUUID());
                data.put("language", device.getLanguage());
                data.put("country", device.getCountry());
                data.put("systemVersion", device.getSystemVersion());
                data.put("name", device.getName());
                data.put("model", device.getModel());
                data.put("localizedModel", device.getModel());
                data.put("systemName", device.getSystemName());
                data.put("memoryMax", device.getHwMemoryMax());
                data.put("memoryUse", device.getHwMemoryUse());
                data.put("screenWidth", device.getScreenWidth());
                data.put("screenHeight", device.getScreenHeight());
                data.put("applicationWidth", device.getApplicationWidth());
                data.put("applicationHeight", device.getApplicationHeight());
                data.put("scaleDensity", device.getScreenScaleDensity());
                data.put("screenDpiX", device.getScreenDpiX());
                data.put("screenDpiY", device.getScreenDpiY());
                data.put("timeZone", device.getTimeZone());
                data.put("platform", device.getPlatform());
                data.put("reachability", device.getReachability());
                data.put("carrier", device.getCarrier());
                // Root state is sent as the string "1" or "0". testDevice, by contrast, is the
                // integer 1 and is left out entirely otherwise.
                data.put("jailbreak", device.isRooted() ? "1" : "0");
                if (DeviceUtils.hasAdvertisingId())
                {
                    data.put("advertisingIdentifier", DeviceUtils.getAdvertisingId());
                }
                if (DeviceUtils.hasVendorId())
                {
                    data.put("identifierForVendor", DeviceUtils.getVendorId());
                }
                if (isTestDevice())
                {
                    data.put("testDevice", 1);
                }
                // A single clock reading feeds both currentTime and eventTime, so the two always
                // match.
                long currentTime = MRGS.timeUnix();
                data.put("currentTime", currentTime);
                data.put("eventTime", currentTime);
                data.put("eventBootTime", getBootTime());
                // Only a positive server time is added; zero or a negative value leaves
                // eventServerTime out.
                long serverTime = MRGService.getInstance().getServerTime();
                if (serverTime > 0)
                {
                    data.put("eventServerTime", serverTime);
                }

                // putAll runs last, so its keys replace any earlier entry of the same name.
                data.putAll(collectAdvertisingIds());
                callback.accept(data);
            });
        });
    }

    /**
     * Returns null both when the wrapper has no ID and when the ID is listed in
     * IdClient.INVALID_IDS, so callers see a single absent value.
     */
    @WorkerThread
    @Nullable
    public static String getAdvertisingId()
    {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return (id == null || IdClient.INVALID_IDS.contains(id)) ? null : id;
    }

    /**
     * Catches Throwable, so Errors as well as exceptions from the Amazon client are logged and
     * turned into null. The other get...Info methods follow the same pattern.
     */
    @Nullable
    public static IdClient.Info getAfidInfo()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.getInfo(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("getAfidInfo", t);
            return null;
        }
    }

    /**
     * Returns null when anonymization is on or when reading the ID throws an Exception.
     */
    @WorkerThread
    @Nullable
    public static String getAndroidId()
    {
        try
        {
            if (isAnonymizationEnabled)
            {
                return null;
            }
            return MRGSDevice.getInstance().getAndroidId();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * If the service singleton is not an MRGServiceImpl, the ClassCastException is caught and null
     * is returned.
     */
    public static String getAppsFlyerId()
    {
        try
        {
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
            return service.getAppsFlyerId();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Nullable
    public static IdClient.Info getAsidInfo()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().getInfo(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("getAsidInfo", t);
            return null;
        }
    }

    /**
     * Gives the wall-clock time of boot in milliseconds: epoch time now minus time since boot,
     * where elapsedRealtime includes deep sleep. Example: now 10,000,000 and 4,000 since boot
     * gives 9,996,000. The result shifts if the wall clock is changed.
     */
    public static long getBootTime()
    {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    /**
     * Only the getOpenUDID request starts on a background thread; the callback runs on whatever
     * thread getOpenUDID delivers on.
     */
    public static void getDeviceIdAsync(@NonNull Consumer<String> callback)
    {
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSDevice.getInstance().getOpenUDID(callback::accept);
        });
    }

    /**
     * Warning, DON'T call this method on the UI thread, since device id may be blocking
     */
    @WorkerThread
    public static String getDeviceIdBlocking()
    {
        DeviceImpl device = (DeviceImpl) MRGSDevice.getInstance();

        // Fast path: a non-empty cached ID returns at once, without touching the executor.
        String openUdid = device.getDeviceId();
        if (MRGSStringUtils.isNotEmpty(openUdid))
        {
            return openUdid;
        }

        // The task requests OpenUDID once, then polls isDone every 100 ms until onDeviceId stores
        // the result. isRunning prevents a second request if call() is entered again. The fields
        // are volatile so that writes from the callback thread are visible to the polling thread.
        FutureTask<String> deviceIdTask = new FutureTask<>(new Callable<String>()
        {
            private volatile String result;
            private volatile boolean isDone = false;
            private volatile boolean isRunning = false;

            private void onDeviceId(String result)
            {
                this.result = result;
                this.isDone = true;
            }

            @Override
            public String call() throws InterruptedException
            {
                if (!isRunning)
                {
                    this.isRunning = true;
                    MRGSDevice deviceService = MRGSDevice.getInstance();
                    deviceService.getOpenUDID(this::onDeviceId);
                }

                while (!isDone)
                {
                    Thread.sleep(100);
                }

                return result;
            }
        });

        try
        {
            // The serial executor runs one task at a time, so concurrent blocking calls queue
            // behind each other. Each caller waits at most 15 seconds for its own task.
            Executor executor = ThreadUtils.getSerialExecutor();
            executor.execute(deviceIdTask);
            return deviceIdTask.get(15, TimeUnit.SECONDS);
        }
        catch (ExecutionException | InterruptedException | TimeoutException e)
        {
            MRGSLog.vp("DeviceUtils#getDeviceIdBlocking exception: " + e);
            // A task still queued or polling is stopped, so it does not hold the serial executor.
            deviceIdTask.cancel(true);
            // After a timeout, interruption or failure, this returns whatever the device holds at
            // that moment, which may still be empty.
            return device.getDeviceId();
        }
    }

    /**
     * Never returns null: if generation throws, a warning is logged and an empty string is
     * returned.
     */
    @NonNull
    private static String getDeviceIdOrUUID()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return OpenUDID.getInstance().generateDeviceIdDefault(context);
        }
        catch (Throwable t)
        {
            MRGSLog.warning("Couldn't generate DeviceIdOrUUID");
        }
        return "";
    }

    /**
     * Returns the country code saved under the billing user-defaults key. It returns null when the
     * key is absent, because the default is null, or when reading throws.
     */
    @Nullable
    public static String getGPStoreCountryCode()
    {
        try
        {
            return MRGS.getUserDefaults("billing.google.country_code", null);
        }
        catch (Exception ex)
        {
            MRGSLog.error("MRGSDevice couldn't get google play store country code, cause: ", ex);
            return null;
        }
    }

    @Nullable
    public static IdClient.Info getGaidInfo()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().getInfo(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("getGaidInfo failed", t);
            return null;
        }
    }

    @Nullable
    public static IdClient.Info getOaidInfo()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().getInfo(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("getOaidInfo", t);
            return null;
        }
    }

    @Nullable
    public static IdClient.Info getOdidInfo()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().getInfo(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("getOdidInfo", t);
            return null;
        }
    }

    /**
     * Reads targetSdkVersion from this app's own ApplicationInfo; returns 0 if the package lookup
     * fails.
     */
    public static int getTargetVersion(@NonNull Context context)
    {
        try
        {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return appInfo.targetSdkVersion;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            MRGSLog.vp("DeviceUtils#getTargetVersion exception: " + ex);
            return 0;
        }
    }

    /**
     * Uses double-checked lazy init under the class lock. A null context returns the cache without
     * using up an attempt. If WebSettings throws, the http.agent system property is used instead.
     * Each attempt that yields null leaves the cache empty, so it can be retried: after three such
     * results, userAgentAttempts is 3 and later calls return empty at once.
     */
    @WorkerThread
    @NonNull
    public static Optional<String> getUserAgent(@Nullable Context context)
    {
        if (!userAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS && context != null)
        {
            synchronized (DeviceUtils.class)
            {
                if (!userAgent.isPresent() && userAgentAttempts < USER_AGENT_MAX_ATTEMPTS)
                {
                    userAgentAttempts++;
                    try
                    {
                        userAgent = Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
                    }
                    catch (Throwable t)
                    {
                        MRGSLog.vp("DeviceUtils#getUserAgent exception: " + t);
                        userAgent = Optional.ofNullable(System.getProperty("http.agent"));
                    }
                }
            }
        }
        return userAgent;
    }

    /**
     * The callback receives the user agent, or an empty string when the result Optional is empty.
     */
    public static void getUserAgentAsync(@NonNull Context context, @NonNull Consumer<String> callback)
    {
        MRGSThreadUtil.invokeInBackground(
                  () -> getUserAgent(context).get(),
                  result -> callback.accept(result.orElse(""))
        );
    }

    /**
     * Applies the same null and INVALID_IDS filtering as getAdvertisingId, to the vendor ID.
     */
    @WorkerThread
    @Nullable
    public static String getVendorId()
    {
        String id = VendorIdClientWrapper.getClient().getId();
        return (id == null || IdClient.INVALID_IDS.contains(id)) ? null : id;
    }

    /**
     * Queries the wrapper afresh rather than caching, so the has/get pair in collectDeviceInfo
     * reads the ID twice.
     */
    public static boolean hasAdvertisingId()
    {
        String id = AdvertisingIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /**
     * Returns false when anonymization is enabled, since getAndroidId then returns null.
     */
    public static boolean hasAndroidId()
    {
        return MRGSStringUtils.isNotEmpty(DeviceUtils.getAndroidId());
    }

    public static boolean hasAppsFlyerId()
    {
        return MRGSStringUtils.isNotEmpty(DeviceUtils.getAppsFlyerId());
    }

    /**
     * Runs the check once per process. Any status other than SUCCESS, or any Throwable during the
     * check, caches false for good. It shares the class lock with getUserAgent and
     * hasHuaweiServices.
     */
    public static boolean hasGoogleServices()
    {
        if (hasGoogleServices == null)
        {
            synchronized (DeviceUtils.class)
            {
                if (hasGoogleServices == null)
                {
                    try
                    {
                        Context context = MRGService.getAppContext();
                        hasGoogleServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                    }
                    catch (Throwable ex)
                    {
                        hasGoogleServices = false;
                        MRGSLog.warning("Couldn't check Google services on this device, cause: " + ex);
                    }
                }
            }
        }

        return hasGoogleServices;
    }

    /**
     * Uses the same once-only caching as hasGoogleServices; a Throwable during the check is cached
     * as false and never retried.
     */
    public static boolean hasHuaweiServices()
    {
        if (hasHuaweiServices == null)
        {
            synchronized (DeviceUtils.class)
            {
                if (hasHuaweiServices == null)
                {
                    try
                    {
                        Context context = MRGService.getAppContext();
                        // Only SUCCESS counts as available. Any other status caches false.
                        hasHuaweiServices = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS;
                    }
                    catch (Throwable ex)
                    {
                        hasHuaweiServices = false;
                        MRGSLog.warning("Couldn't check Huawei services on this device, cause: " + ex);
                    }
                }
            }
        }
        return hasHuaweiServices;
    }

    public static boolean hasVendorId()
    {
        String id = VendorIdClientWrapper.getClient().getId();
        return id != null && !IdClient.INVALID_IDS.contains(id);
    }

    /**
     * collectAdvertisingIds calls this without any service gate. Failures are logged and read as
     * unavailable.
     */
    public static boolean isAfidAvailable()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return AmazonAdvertisingIdClient.INSTANCE.isAvailable(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("isAfidAvailable failed", t);
            return false;
        }
    }

    public static boolean isAsidAvailable()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return GoogleVendorIdClient.getClient().isAvailable(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("isAsidAvailable", t);
            return false;
        }
    }

    public static boolean isGaidAvailable()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return GoogleAdvertisingIdClient.getClient().isAvailable(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("isGaidAvailable", t);
            return false;
        }
    }

    /**
     * Any nonzero reachability counts as connected; an exception reads as offline.
     */
    public static boolean isNetworkAvailable()
    {
        try
        {
            return MRGSDevice.getInstance().getReachability() != 0;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static boolean isOaidAvailable()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return HuaweiAdvertisingIdClient.getClient().isAvailable(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("isOaidAvailable", t);
            return false;
        }
    }

    public static boolean isOdidAvailable()
    {
        try
        {
            Context context = MRGService.getAppContext();
            return HuaweiVendorIdClient.getClient().isAvailable(context);
        }
        catch (Throwable t)
        {
            MRGSLog.error("isOdidAvailable", t);
            return false;
        }
    }

    /**
     * Checks device orientation for portrait
     */
    public static boolean isPortraitOrientation(Context context)
    {
        // Any orientation value other than ORIENTATION_PORTRAIT, including undefined, gives false.
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * An exception from the service, such as before it is set up, reads as not a test device.
     */
    public static boolean isTestDevice()
    {
        try
        {
            return MRGService.getInstance().isTestDevice();
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
