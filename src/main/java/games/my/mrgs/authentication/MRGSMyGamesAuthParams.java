/*
 * Holds sign-in settings: a client id fixed when the object is created, plus a mutable host and a
 * development flag. Unlike MRGSAppsFlyerParams.init, this init accepts a null or empty client id;
 * AuthDiagnostic is what flags an empty one. copy duplicates all three fields, and toString quotes
 * the two strings, so an empty value shows as ''.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;

/**
 * MyGames settings: the client id, and the account host (a bare domain or a full URL).
 */
public final class MRGSMyGamesAuthParams extends MRGSModuleParams {

    @Nullable
    private final String clientId;
    @Nullable
    private String host;
    /**
     * Starts false, so the development environment is used only when a caller turns it on.
     */
    private boolean isDevEnvironment;

    private MRGSMyGamesAuthParams(@Nullable String clientId) {
        this.clientId = clientId;
    }

    @NonNull
    public static MRGSMyGamesAuthParams init(@Nullable String clientId) {
        return new MRGSMyGamesAuthParams(clientId);
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    public void setHost(@Nullable String host) {
        this.host = host;
    }

    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    public void setDevEnvironment(boolean devEnvironment) {
        this.isDevEnvironment = devEnvironment;
    }

    @NonNull
    @Override
    public MRGSMyGamesAuthParams copy() {
        // Each field is copied by hand, so a new field must be added here too, or copies lose it.
        MRGSMyGamesAuthParams copy = new MRGSMyGamesAuthParams(clientId);
        copy.host = host;
        copy.isDevEnvironment = isDevEnvironment;
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{" +
                "clientId='" + clientId + '\'' +
                ", host='" + host + '\'' +
                ", isDevEnvironment=" + isDevEnvironment +
                '}';
    }
}
