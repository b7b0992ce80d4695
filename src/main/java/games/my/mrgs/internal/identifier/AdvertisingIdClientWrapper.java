/*
 * Process-wide IdClient that forwards to an advertising-id client chosen in init(). getClient()
 * lazily creates the single wrapper. init() installs the delegate and then starts a background
 * getInfo call. The delegate is a NoneIdClient when disabled or on FACEBOOK_CLOUD, the HUAWEI
 * client on HUAWEI, and the Google client otherwise. Until init() runs the delegate is null, so
 * isAvailable and hasId return false, getId returns null, and isInitialized is false.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

public final class AdvertisingIdClientWrapper implements IdClient {

    @NonNull
    private static final String TAG = "AdvertisingIdClientWrapper";

    @Nullable
    private static AdvertisingIdClientWrapper instance;

    /**
     * Null until init() or the test constructor sets it; isAvailable, hasId and getId treat null
     * as having no id.
     */
    @Nullable
    private IdClient advertisingIdClient;

    AdvertisingIdClientWrapper() {

    }

    /**
     * Lets tests inject a delegate directly without going through init().
     */
    @VisibleForTesting
    AdvertisingIdClientWrapper(@NonNull IdClient advertisingIdClient) {
        this.advertisingIdClient = advertisingIdClient;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return advertisingIdClient != null && advertisingIdClient.isAvailable(context);
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    @NonNull
    private static IdClient createInstance(MRGSPlatform platform) {
        // Example: HUAWEI gives the HUAWEI client and FACEBOOK_CLOUD a NoneIdClient. Any other
        // value, including null, falls to the Google client.
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        } else {
            return GoogleAdvertisingIdClient.getClient();
        }
    }

    public static IdClient getClient() {
        // Creation is checked again under the class lock, so concurrent first callers share one
        // wrapper.
        if (instance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                if (instance == null) {
                    instance = new AdvertisingIdClientWrapper();
                }
            }
        }
        return instance;
    }

    public static void init(MRGSPlatform platform, boolean disabled) {
        MRGSLog.function();
        // The cast holds because getClient() only ever creates AdvertisingIdClientWrapper
        // instances.
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        // Calling init() again replaces the delegate and triggers another background update.
        wrapper.advertisingIdClient = disabled ? new NoneIdClient() : createInstance(platform);
        wrapper.update();
    }

    public static boolean isInitialized() {
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        return wrapper.advertisingIdClient != null;
    }

    private void update() {
        // getInfo runs on a background thread so init() returns at once. The returned Info is
        // discarded, and any Throwable, including NoClassDefFoundError, is only logged.
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    getInfo(context);
                } catch (Throwable throwable) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + throwable.getMessage());
                }
            }
        });
    }

    @Override
    public boolean hasId() {
        return advertisingIdClient != null && advertisingIdClient.hasId();
    }

    @Nullable
    @Override
    public String getId() {
        if (advertisingIdClient != null) {
            return advertisingIdClient.getId();
        }
        return null;
    }
}
