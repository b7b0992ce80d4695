/*
 * Supplies device and app facts to the SDK and resolves the OpenUDID. init runs with the start
 * params: it sets the platform and anonymization on OpenUDID, DeviceUtils and the advertising id
 * client, and may turn on file logging. Most getters read the application context from MRGService
 * on each call and fall back to 0, an empty string or null when it is absent. getOpenUDID caches
 * the id it resolves in deviceId, which getDeviceId returns without waiting.
 */
package games.my.mrgs.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Facts about the device and its OpenUDID.
 */
public final class DeviceImpl extends MRGSDevice {

    @Nullable
    private volatile String deviceId;

    public DeviceImpl() {
    }

    /**
     * Applies the start's params: the platform's id clients, anonymization and logging to file.
     */
    public void init(@NonNull Context context, @NonNull MRGServiceParams params) {
        boolean anonymized = params.isUserAnonymizationEnabled();
        OpenUDID.getInstance().setPlatform(params.getPlatform());
        OpenUDID.getInstance().setAnonymizationEnabled(anonymized);
        DeviceUtils.isAnonymizationEnabled = anonymized;
        AdvertisingIdClientWrapper.init(params.getPlatform(), anonymized);
        // The vendor id client always gets false for anonymization, whatever the params say.
        VendorIdClientWrapper.init(params.getPlatform(), false);
        if (params.isLogToFile()) {
            MRGSLog.setFileLogger(MRGSFileLogger.newInstance(context));
        }
    }

    /**
     * The OpenUDID once resolved, or null while it is not; never blocks.
     */
    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void getOpenUDID(@NonNull Consumer<String> callback) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("MRGSDevice#getOpenUDID: Context is null, looks like MRGService wasn't initialised.");
            // Without a context the callback still runs, with null, so the caller always gets an
            // answer.
            callback.accept(null);
            return;
        }
        OpenUDID.getInstance().retrieveOpenUDID(context, id -> {
            // Null or empty ids still reach the callback but never replace a cached id.
            if (id != null && !id.isEmpty()) {
                deviceId = id;
            }
            callback.accept(id);
        });
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    @Override
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getName() {
        return Build.DEVICE;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getSystemName() {
        return "Android";
    }

    @Override
    public String getCarrier() {
        Context context = MRGService.getAppContext();
        TelephonyManager manager = context != null
                ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)
                : null;
        return manager != null ? manager.getNetworkOperatorName() : "";
    }

    @Override
    public long getHwMemoryMax() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getHwMemoryUse() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use is allocated minus free; for example, 64 MB total with 20 MB free gives 44
        // MB.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    @Override
    public int getScreenWidth() {
        DisplayMetrics metrics = displayMetrics();
        return metrics != null ? metrics.widthPixels : 0;
    }

    @Override
    public int getScreenHeight() {
        DisplayMetrics metrics = displayMetrics();
        return metrics != null ? metrics.heightPixels : 0;
    }

    @Override
    public int getApplicationWidth() {
        Context context = MRGService.getAppContext();
        // Configuration width in dp times density, rounded; for example, 360 dp at density 3.0
        // gives 1080 px. The height getter below works the same way.
        return context != null ? Math.round(context.getResources().getConfiguration().screenWidthDp * getScreenScaleDensity()) : 0;
    }

    @Override
    public int getApplicationHeight() {
        Context context = MRGService.getAppContext();
        return context != null ? Math.round(context.getResources().getConfiguration().screenHeightDp * getScreenScaleDensity()) : 0;
    }

    @Override
    public float getScreenScaleDensity() {
        DisplayMetrics metrics = displayMetrics();
        return metrics != null ? metrics.density : 0;
    }

    @Override
    public float getScreenDpiX() {
        DisplayMetrics metrics = displayMetrics();
        return metrics != null ? metrics.xdpi : 0;
    }

    @Override
    public float getScreenDpiY() {
        DisplayMetrics metrics = displayMetrics();
        return metrics != null ? metrics.ydpi : 0;
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    /**
     * 0 without a connected network, 1 on Wi-Fi, 2 on any other network.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int getReachability() {
        Context context = MRGService.getAppContext();
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)
                : null;
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // A network that is present but not connected also counts as 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Mobile, Ethernet and every other connected type give 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    @Override
    public boolean isRooted() {
        // Reports root if the build is signed with test keys or any of the listed su binaries or
        // the Superuser app exists; otherwise false.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getAndroidId() {
        Context context = MRGService.getAppContext();
        // Reads Settings.Secure.ANDROID_ID, and returns null without a context.
        return context != null
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : null;
    }

    /**
     * Metrics of the application resources, not of a particular window; null without a context,
     * which the screen getters turn into 0.
     */
    @Nullable
    private static DisplayMetrics displayMetrics() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics() : null;
    }
}
