package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;

/**
 * The SDK's core: the app context, the host of the SDK's server, the transfer delegates and the
 * session lifecycle.
 */
public final class MRGServiceImpl extends MRGService {

    @NonNull
    private final MRGSHost host = new MRGSHostImpl();

    public MRGServiceImpl() {
    }

    /**
     * Stores the context so components that run without a started SDK can use it.
     */
    public static void setAppContext(Context context) {
        setAppContextInternal(context);
    }

    @NonNull
    public MRGSHost getHost() {
        return host;
    }

    /**
     * Routes the server's answers for the action to the delegate, beside any delegates already
     * registered for it.
     */
    public void registerTransferManagerDelegate(@NonNull String action,
                                                @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    /**
     * The AppsFlyer UID supplied by the analytics module, or null without it.
     */
    @Nullable
    public String getAppsFlyerId() {
        throw new UnsupportedOperationException("Analytics module");
    }

    @Override
    public boolean isInitialized() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public boolean isAppActive() {
        throw new UnsupportedOperationException("Start");
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public long getServerTime() {
        throw new UnsupportedOperationException("Start");
    }

    @Override
    public boolean isTestDevice() {
        throw new UnsupportedOperationException("Start");
    }
}
