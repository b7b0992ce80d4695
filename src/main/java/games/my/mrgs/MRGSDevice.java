/*
 * Abstract facade for facts about the device, its screen, memory and network. Its one instance is
 * a DeviceImpl, built lazily. Every getter returns its value directly, except getOpenUDID, which
 * delivers the value to a callback.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.Consumer;

public abstract class MRGSDevice {

    @NonNull
    public static MRGSDevice getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Delivers the device OpenUDID asynchronously; the value may be null.
     */
    public abstract void getOpenUDID(@NonNull Consumer<String> callback);

    public abstract String getLanguage();

    public abstract String getCountry();

    public abstract String getTimeZone();

    public abstract String getSystemVersion();

    public abstract String getName();

    public abstract String getModel();

    public abstract String getSystemName();

    public abstract String getCarrier();

    public abstract long getHwMemoryMax();

    public abstract long getHwMemoryUse();

    public abstract int getScreenWidth();

    public abstract int getScreenHeight();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();

    public abstract float getScreenScaleDensity();

    public abstract float getScreenDpiX();

    public abstract float getScreenDpiY();

    public abstract String getPlatform();

    /**
     * 0 means no network.
     */
    public abstract int getReachability();

    public abstract boolean isRooted();

    public abstract String getAndroidId();

    /**
     * Building DeviceImpl waits until the first getInstance call, and the JVM's class
     * initialization makes it happen once.
     */
    private static final class Holder {
        static final MRGSDevice INSTANCE = new DeviceImpl();
    }
}
