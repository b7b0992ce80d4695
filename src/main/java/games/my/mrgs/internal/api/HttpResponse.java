/*
 * Wraps the status code, reason phrase and body text that RestClient read from a connection, and
 * gives callers a 2xx check.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A received HTTP response: status code, reason phrase and body text.
 */
public final class HttpResponse {
    private final int code;
    @NonNull
    private final String message;
    @Nullable
    private final String body;

    public HttpResponse(int code, @Nullable String message, @Nullable String body) {
        this.code = code;
        // A null reason phrase is stored as an empty string, so message() never returns null.
        this.message = message == null ? "" : message;
        this.body = body;
    }

    public boolean isSuccessful() {
        // Only 200 through 299 count. For example, 304 and 404 both return false.
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    @NonNull
    public String message() {
        return message;
    }

    @Nullable
    public String body() {
        return body;
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpResponse{code=" + code + ", message=" + message + "}";
    }
}
