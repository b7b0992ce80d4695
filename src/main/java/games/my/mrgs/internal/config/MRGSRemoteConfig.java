/*
 * Gives access to the app's remote config through one lazily created instance of RemoteConfigImpl.
 * Listeners receive an MRGSConfig through onConfigUpdated. Both getConfig and getLatestConfig are
 * nullable, so callers must handle null.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The remote config of the app, received from the server and kept between runs.
 */
public abstract class MRGSRemoteConfig {
    /**
     * RemoteConfigStorage also uses this tag, so its log lines share the prefix.
     */
    static final String TAG = "MRGSRemoteConfig";

    private static volatile RemoteConfigImpl instance;

    @NonNull
    public static MRGSRemoteConfig getInstance() {
        // This is double-checked locking. The volatile field lets the outer check skip the lock
        // once the instance exists. The inner check stops two threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (MRGSRemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfigImpl();
                }
            }
        }
        return instance;
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }

    public abstract void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener);

    @Nullable
    public abstract MRGSConfig getConfig();

    @Nullable
    public abstract MRGSConfig getLatestConfig();

    public abstract boolean hasConfig();

    public abstract void updateConfig();
}
