package games.my.mrgs.internal.utils;

import androidx.annotation.Nullable;

/**
 * Argument checks for the public API.
 */
public final class Preconditions {

    private Preconditions() {
    }

    /**
     * Throws NullPointerException with message when reference is null, else returns it.
     */
    public static <T> T checkNotNull(@Nullable T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
