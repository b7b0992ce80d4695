/*
 * Lists the two content types a request body can have. value is the full Content-Type header text,
 * charset included, which RestClient sets when a request has a body.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

/**
 * Content types of request bodies.
 */
public enum MediaType {
    APPLICATION_FORM("application/x-www-form-urlencoded; charset=utf-8"),
    APPLICATION_JSON("application/json; charset=utf-8");

    @NonNull
    public final String value;

    MediaType(@NonNull String value) {
        this.value = value;
    }
}
