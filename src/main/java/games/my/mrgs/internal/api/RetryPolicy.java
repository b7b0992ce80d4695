package games.my.mrgs.internal.api;

/**
 * Says which failed attempts of a request are repeated. Set up through the {@code retry} builder
 * extension.
 */
public final class RetryPolicy {
    static final int SERVER_ERROR_RETRIES = 2;

    private boolean retryOnServerErrors = false;

    /**
     * A response with a 5xx status is requested again, up to SERVER_ERROR_RETRIES more times.
     */
    public RetryPolicy retryOnServerErrors() {
        retryOnServerErrors = true;
        return this;
    }

    boolean shouldRetry(int code, int attempt) {
        return retryOnServerErrors && code >= 500 && code < 600 && attempt < SERVER_ERROR_RETRIES;
    }
}
