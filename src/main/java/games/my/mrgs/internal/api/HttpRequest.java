/*
 * Holds one HTTP request, built step by step in the nested Builder and then fixed once build
 * copies the builder's url, method, body, retry policy and headers into final fields. RestClient
 * reads these getters to set up each connection, and its Call reads retryPolicy to decide whether
 * to send again. Body pairs the content text with a MediaType whose value becomes the Content-Type
 * header.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable HTTP request: url, method, optional body and retry policy.
 */
public final class HttpRequest {

    @NonNull
    private final String url;
    @NonNull
    private final String method;
    @Nullable
    private final Body body;
    @Nullable
    private final RetryPolicy retryPolicy;
    @NonNull
    private final Map<String, String> headers;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
        this.retryPolicy = builder.retryPolicy;
        // The headers are copied, so header calls made later on the same builder do not change a
        // request that is already built. LinkedHashMap keeps the headers in the order they were
        // added.
        this.headers = new LinkedHashMap<>(builder.headers);
    }

    @NonNull
    public String url() {
        return url;
    }

    @NonNull
    public String method() {
        return method;
    }

    @Nullable
    public Body body() {
        return body;
    }

    @Nullable
    RetryPolicy retryPolicy() {
        return retryPolicy;
    }

    @NonNull
    Map<String, String> headers() {
        return headers;
    }

    @NonNull
    @Override
    public String toString() {
        return "HttpRequest{" + method + " " + url + "}";
    }

    public static final class Body {
        @NonNull
        final MediaType mediaType;
        @NonNull
        final String content;

        private Body(@NonNull MediaType mediaType, @NonNull String content) {
            this.mediaType = mediaType;
            this.content = content;
        }

        @NonNull
        public static Body create(@NonNull MediaType mediaType, @NonNull String content) {
            return new Body(mediaType, content);
        }
    }

    public static class Builder {
        private String url;
        /**
         * A builder that never calls get or post sends GET with no body.
         */
        private String method = "GET";
        private Body body;
        private RetryPolicy retryPolicy;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder header(@NonNull String name, @NonNull String value) {
            // A repeated name replaces the earlier value instead of adding a second header.
            headers.put(name, value);
            return this;
        }

        public Builder url(@NonNull String url) {
            this.url = url;
            return this;
        }

        public Builder get() {
            this.method = "GET";
            // Switching back to GET clears any body set by an earlier post, so a GET built here
            // never carries one.
            this.body = null;
            return this;
        }

        public Builder post(@NonNull Body body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public Builder retryPolicy(@Nullable RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            return this;
        }

        public HttpRequest build() {
            // url is the only field that must be set: method already has a default, and body and
            // retry policy may stay null.
            if (url == null) {
                throw new IllegalStateException("url == null");
            }
            return new HttpRequest(this);
        }
    }
}
