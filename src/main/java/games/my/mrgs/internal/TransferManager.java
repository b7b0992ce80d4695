package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONObject;

/**
 * Entry point of the REST requests to the SDK's server.
 */
public final class TransferManager {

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

        private ServiceApi() {
        }

        /**
         * Requests the remote config; the answer reaches the remote config as its delegate.
         */
        public void config(boolean mobTrackingEnabled) {
            throw new UnsupportedOperationException("Transport");
        }

        /**
         * Sends one batch of tracker events to the endpoint, a path below api/{app_id}/.
         */
        public void events(@NonNull String endpoint, @NonNull List<JSONObject> events) {
            throw new UnsupportedOperationException("Transport");
        }
    }
}
