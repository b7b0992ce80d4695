/*
 * Sends REST requests to the SDK's server through one shared ServiceApi. config, events and
 * metrics each build a URL from the MRGServiceImpl host and the app id, then run on a background
 * thread. Each of them goes through execute, which attaches a bearer token from an AuthCenter
 * cached for the current app id. A config answer goes to the remote config as uploadFinished or
 * uploadFailed, while event and metric failures are only logged.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryPolicy;
import games.my.mrgs.internal.auth.AuthCenter;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry point of the REST requests to the SDK's server.
 */
public final class TransferManager {

    /**
     * A single instance, so every caller shares one RestClient and one cached AuthCenter.
     */
    private static final ServiceApi SERVICE_API = new ServiceApi();

    private TransferManager() {
    }

    @NonNull
    public static ServiceApi serviceApi() {
        return SERVICE_API;
    }

    /**
     * The server's REST endpoints.
     */
    public static final class ServiceApi {

        private final RestClient client = new RestClient.Builder().build();
        /**
         * Both fields are read and written only inside synchronized(this) in execute. authAppId
         * records which app id the current authCenter was created for.
         */
        private AuthCenter authCenter;
        private String authAppId;

        private ServiceApi() {
        }

        /**
         * Requests the remote config; the answer reaches the remote config as its delegate.
         */
        public void config(boolean mobTrackingEnabled) {
            ThreadUtils.invokeInBackground(() -> {
                RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
                // Handed back as requestInfo in both outcomes, so the remote config's delegate
                // methods receive the tracking flag this request used.
                MRGSMap requestInfo = new MRGSMap("mobTrackingEnabled", mobTrackingEnabled);
                try {
                    String url = host().getConfig(MRGSApplication.getInstance().getAppId())
                            + "?mobTrackingEnabled=" + (mobTrackingEnabled ? 1 : 0);
                    HttpResponse response = execute(new HttpRequest.Builder().url(url).get());
                    if (response.isSuccessful()) {
                        // String.valueOf turns a null body into the text "null" instead of passing
                        // null.
                        remoteConfig.uploadFinished(String.valueOf(response.body()), requestInfo);
                    } else {
                        remoteConfig.uploadFailed(MRGSJson.mapWithString(response.body()),
                                response.code() + " " + response.body(), requestInfo);
                    }
                } catch (IOException e) {
                    // An IOException from the call ends as uploadFailed with no answer map.
                    remoteConfig.uploadFailed(null, e.toString(), requestInfo);
                }
            });
        }

        /**
         * Sends one batch of tracker events to the endpoint, a path below api/{app_id}/.
         */
        public void events(@NonNull String endpoint, @NonNull List<JSONObject> events) {
            // Serialised here on the caller's thread, so the body text is fixed before the
            // background task runs.
            final String body = new JSONArray(events).toString();
            ThreadUtils.invokeInBackground(() -> {
                try {
                    String url = host().makeEndpoint(MRGSApplication.getInstance().getAppId(), endpoint);
                    HttpResponse response = execute(new HttpRequest.Builder().url(url)
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                            .retryPolicy(new RetryPolicy().retryOnServerErrors()));
                    if (!response.isSuccessful()) {
                        MRGSLog.error("TransferManager events to " + endpoint + " failed: " + response.code() + " " + response.body());
                    }
                } catch (IOException e) {
                    MRGSLog.error("TransferManager events to " + endpoint + " failed", e);
                }
            });
        }

        /**
         * Sends one metric record to the metrics endpoint.
         */
        public void metrics(@NonNull JSONObject metric) {
            // The single metric is wrapped in a one-element JSON array, the same array shape that
            // events sends.
            final String body = new JSONArray().put(metric).toString();
            ThreadUtils.invokeInBackground(() -> {
                try {
                    String url = host().getMetrics(MRGSApplication.getInstance().getAppId());
                    HttpResponse response = execute(new HttpRequest.Builder().url(url)
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body)));
                    if (!response.isSuccessful()) {
                        MRGSLog.error("TransferManager metrics failed: " + response.code() + " " + response.body());
                    }
                } catch (IOException e) {
                    MRGSLog.error("TransferManager metrics failed", e);
                }
            });
        }

        /**
         * Sends the request with the app's bearer token, renewed first when it expires soon. On a
         * 401 the token is dropped and the request is sent once more with a new one.
         */
        public HttpResponse execute(HttpRequest.Builder builder) throws IOException {
            // At most two attempts are made. A 401 on the first triggers one attempt with a
            // renewed token, and the second answer is returned whatever its code, so a second 401
            // reaches the caller.
            HttpResponse response = execute(builder, false);
            return response.code() == 401 ? execute(builder, true) : response;
        }

        private HttpResponse execute(HttpRequest.Builder builder, boolean renew) throws IOException {
            String token;
            synchronized (this) {
                MRGSApplication application = MRGSApplication.getInstance();
                // A new AuthCenter is created on first use and whenever the app id has changed
                // since then, so a token is never reused for a different app id.
                if (authCenter == null || !application.getAppId().equals(authAppId)) {
                    authAppId = application.getAppId();
                    authCenter = new AuthCenterImpl(authAppId, application.getAppSecret(), host());
                }
                if (renew) {
                    // Runs only on the attempt that follows a 401, and always before the expiry
                    // check.
                    authCenter.reset();
                }
                if (authCenter.isSoonExpired()) {
                    authCenter.authorize();
                }
                token = authCenter.getAccessToken();
            }
            // Only the token lookup is serialised. The HTTP call runs outside the lock, so
            // concurrent requests do not wait on each other's network time.
            return client.newCall(builder.header("Authorization", "Bearer " + token).build()).execute();
        }

        /**
         * The host is read on every call, so a host changed by a later init takes effect
         * immediately.
         */
        private static MRGSHost host() {
            return ((MRGServiceImpl) MRGService.getInstance()).getHost();
        }
    }
}
