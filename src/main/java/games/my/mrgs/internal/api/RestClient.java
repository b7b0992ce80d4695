/*
 * Sends an HttpRequest over HttpURLConnection and returns the status, reason and body as an
 * HttpResponse. newCall wraps a request in a Call. execute then runs executeOnce in a loop and
 * asks the request's RetryPolicy after each response whether to send it again. executeOnce opens a
 * fresh connection for each attempt, applies the builder's timeouts, the method, the headers and
 * the body, and reads the response through read. The client holds only its two timeouts, so one
 * instance can serve many calls.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A blocking HTTP client over HttpURLConnection. Transport failures throw IOException; any status
 * code, 2xx or not, is returned as an HttpResponse.
 */
public final class RestClient {
    /**
     * Both timeouts use 30 seconds when the builder's setters are not called.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30_000;

    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;

    private RestClient(Builder builder) {
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.readTimeoutMillis = builder.readTimeoutMillis;
    }

    @NonNull
    public Call newCall(@NonNull HttpRequest request) {
        return new Call(request);
    }

    public final class Call {
        @NonNull
        private final HttpRequest request;

        private Call(@NonNull HttpRequest request) {
            this.request = request;
        }

        @NonNull
        public HttpResponse execute() throws IOException {
            RetryPolicy retryPolicy = request.retryPolicy();
            // attempt counts the repeats already made, so the policy sees 0 after the first
            // response. With a policy that retries 5xx responses, at most three responses are
            // fetched: the policy answers yes at 0 and 1 and no at 2.
            int attempt = 0;
            while (true) {
                // An IOException from executeOnce leaves the loop at once. Only received responses
                // are ever retried, not transport failures.
                HttpResponse response = executeOnce();
                // Without a policy, the first response is returned whatever its code. The last
                // response of a retry series is returned as it is, even if it is still 5xx.
                if (retryPolicy == null || !retryPolicy.shouldRetry(response.code(), attempt)) {
                    return response;
                }
                attempt++;
                MRGSLog.d("RestClient retry " + attempt + " of " + request + ", cause: " + response);
            }
        }

        private HttpResponse executeOnce() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
            try {
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                connection.setRequestMethod(request.method());
                connection.setUseCaches(false);
                for (Map.Entry<String, String> header : request.headers().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }

                HttpRequest.Body body = request.body();
                if (body != null) {
                    byte[] bytes = body.content.getBytes(StandardCharsets.UTF_8);
                    connection.setDoOutput(true);
                    // This is set after the builder's headers, so it replaces any Content-Type
                    // header added through the builder.
                    connection.setRequestProperty("Content-Type", body.mediaType.value);
                    // The length comes from the UTF-8 bytes, not from the string length. For
                    // example, "é" is one char but two bytes.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }

                int code = connection.getResponseCode();
                // HttpURLConnection throws from getInputStream for codes of 400 and above, so
                // their body is read from the error stream instead. The error stream can be null
                // when the server sent no body.
                InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                return new HttpResponse(code, connection.getResponseMessage(), read(stream));
            } finally {
                // The connection is closed after every attempt, including one where reading fails,
                // so each retry opens a new connection.
                connection.disconnect();
            }
        }
    }

    @Nullable
    private static String read(@Nullable InputStream stream) throws IOException {
        // A null stream gives a null body, not an empty string.
        if (stream == null) {
            return null;
        }
        // The stream is closed even if a read fails. All bytes are collected before decoding, so a
        // UTF-8 character split across two reads still decodes whole.
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static class Builder {
        private int connectTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        private int readTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;

        public Builder() {
        }

        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // The duration is stored as int milliseconds, the unit HttpURLConnection takes. For
            // example, (10, SECONDS) becomes 10000.
            connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
