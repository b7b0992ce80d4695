/*
 * Defines how the OAuth client-credentials token is fetched, read, checked for validity and for
 * near expiry, and cleared.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.Nullable;

import java.io.IOException;

/**
 * Holds the app's OAuth client-credentials token.
 */
public interface AuthCenter {

    AuthToken authorize() throws IOException;

    @Nullable
    String getAccessToken();

    boolean isAuthorized();

    boolean isSoonExpired();

    void reset();
}
