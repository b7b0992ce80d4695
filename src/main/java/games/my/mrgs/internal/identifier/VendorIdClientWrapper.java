/*
 * Routes identifier requests to one platform-specific vendor client chosen at startup. getClient
 * lazily creates one shared wrapper. init then picks the delegate and immediately starts a
 * background getInfo so the delegate can cache its identifier. The delegate is the Google client
 * for ANDROID, the Huawei client for HUAWEI, and NoneIdClient for any other platform or when
 * needSkip is set. Until init runs, getId returns null and hasId and isAvailable return false.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.internal.utils.ThreadUtils;

public class VendorIdClientWrapper implements IdClient {
    private static final String TAG = "VendorIdClientWrapper";
    /**
     * Single shared wrapper; the casts in init and isInitialized rely on getClient only ever
     * storing a VendorIdClientWrapper here.
     */
    private static VendorIdClientWrapper instance;

    private IdClient vendorIdClient;

    @NonNull
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        } else {
            return new NoneIdClient();
        }
    }

    public static IdClient getClient() {
        if (instance == null) {
            synchronized (VendorIdClientWrapper.class) {
                if (instance == null) {
                    instance = new VendorIdClientWrapper();
                }
            }
        }
        return instance;
    }

    public static void init(@NonNull MRGSPlatform platform, boolean needSkip) {
        MRGSLog.function();
        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        // Calling init again replaces the delegate and triggers another background fetch on the
        // new one.
        wrapper.vendorIdClient = needSkip ? new NoneIdClient() : createInstance(platform);
        wrapper.update();
    }

    public static boolean isInitialized() {
        return ((VendorIdClientWrapper) getClient()).vendorIdClient != null;
    }

    private void update() {
        // Warms the delegate's cache off the calling thread; any Throwable, including the declared
        // NoClassDefFoundError, is logged and swallowed so init never fails because of the fetch.
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    VendorIdClientWrapper.this.getInfo(context);
                } catch (Throwable ex) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + ex.getMessage());
                }
            }
        });
    }

    VendorIdClientWrapper() {
    }

    /**
     * Takes the delegate directly, without going through init or starting the background fetch.
     */
    VendorIdClientWrapper(IdClient client) {
        vendorIdClient = client;
    }

    @Nullable
    @Override
    public String getId() {
        if (vendorIdClient != null) {
            return vendorIdClient.getId();
        }
        return null;
    }

    @Override
    public boolean hasId() {
        return vendorIdClient != null && vendorIdClient.hasId();
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return vendorIdClient != null && vendorIdClient.isAvailable(context);
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
        return vendorIdClient.getInfo(context);
    }
}
