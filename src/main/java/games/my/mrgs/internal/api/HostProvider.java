package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

/**
 * Supplies the default hosts. A custom host disables it; setHost("") enables it again. The default
 * hosts are returned in both states.
 */
public final class HostProvider {
    private static final String DEFAULT_HOST = "mrgs.my.games/";
    private static final String DEFAULT_API_HOST = "mrgs-api.my.games";

    private static final HostProvider INSTANCE = new HostProvider();

    private volatile boolean enabled = true;

    private HostProvider() {
    }

    @NonNull
    public static HostProvider getInstance() {
        return INSTANCE;
    }

    @NonNull
    public String getCurrentHost() {
        return DEFAULT_HOST;
    }

    @NonNull
    public String getCurrentApiHost() {
        return DEFAULT_API_HOST;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }
}
