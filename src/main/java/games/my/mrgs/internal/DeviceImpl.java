package games.my.mrgs.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.utils.optional.Consumer;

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
            callback.accept(null);
            return;
        }
        OpenUDID.getInstance().retrieveOpenUDID(context, id -> {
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
        throw new UnsupportedOperationException("Device and user");
    }

    @Override
    public long getHwMemoryMax() {
        return Runtime.getRuntime().maxMemory();
    }

    @Override
    public long getHwMemoryUse() {
        Runtime runtime = Runtime.getRuntime();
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
        throw new UnsupportedOperationException("Device and user");
    }

    @Override
    public int getApplicationHeight() {
        throw new UnsupportedOperationException("Device and user");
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

    @Override
    public int getReachability() {
        throw new UnsupportedOperationException("Device and user");
    }

    @Override
    public boolean isRooted() {
        throw new UnsupportedOperationException("Device and user");
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getAndroidId() {
        Context context = MRGService.getAppContext();
        return context != null
                ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                : null;
    }

    @Nullable
    private static DisplayMetrics displayMetrics() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics() : null;
    }
}
