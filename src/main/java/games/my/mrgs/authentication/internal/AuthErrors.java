package games.my.mrgs.authentication.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

/**
 * Factories of the authentication errors; codes come from MRGSAuthenticationError.
 */
public final class AuthErrors {

    private AuthErrors() {}

    /**
     * The message is kept verbatim as the error text.
     */
    public static MRGSError apiError(@Nullable String message) {
        return new MRGSError(MRGSAuthenticationError.API_ERROR.getCode(), message);
    }

    public static MRGSError canceled() {
        return of(MRGSAuthenticationError.CANCELED);
    }

    public static MRGSError notLoggedIn() {
        return of(MRGSAuthenticationError.NOT_LOGGED_IN);
    }

    private static MRGSError of(MRGSAuthenticationError error) {
        return new MRGSError(error.getCode(), error.getDescription());
    }
}
