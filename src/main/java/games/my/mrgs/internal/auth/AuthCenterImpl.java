/*
 * Obtains an OAuth client-credentials access token from the host's OAuth endpoint and keeps it in
 * memory, with AuthStorage persisting it across launches. authorize() is the only method that
 * fills the in-memory token. On its first call per instance it tries the stored token. Otherwise,
 * and on every later call, it posts client_id, client_secret and grant_type as a form and stores
 * the parsed result. The accessors read a local snapshot of the field, and reset() drops both the
 * memory copy and the file.
 */
package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AuthCenterImpl implements AuthCenter {

    @Nullable
    private AuthToken authToken;

    @NonNull
    private final AuthStorage storage;
    @NonNull
    private final String appId;
    @NonNull
    private final String appSecret;
    @NonNull
    private final MRGSHost host;
    @NonNull
    private final RestClient client;
    /**
     * Set to true by the first authorize() call, so storage is consulted at most once per
     * instance, even when that restore finds nothing usable.
     */
    @NonNull
    private final AtomicBoolean wasRestored = new AtomicBoolean(false);

    private static final String GRANT_TYPE_DEFAULT = "client_credentials";

    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";

    /**
     * Margin of 5 * 60 = 300 handed to AuthToken.isSoonExpired in authorize() and isSoonExpired();
     * a token within that margin of expiry counts as needing renewal.
     */
    private static final long LESS_THAN_5_MINUTES = 5 * 60L;


    public AuthCenterImpl(@NonNull final String appId, @NonNull final String secret, @NonNull MRGSHost host) {

        this.storage = new AuthStorage();
        this.client = new RestClient.Builder().build();
        this.authToken = null;
        this.appId = appId;
        this.appSecret = secret;
        this.host = host;
    }

    /**
     *  On the first call restores the stored token if it won't expire soon,
     *  otherwise requests a new token and stores it.
     * @return received or restored AuthToken
     * @throws IOException
     */
    @Override
    public AuthToken authorize() throws IOException {
        // compareAndSet lets only one caller attempt the restore, even with concurrent calls. A
        // stored token that is missing or within the margin falls through to a fresh request.
        if (wasRestored.compareAndSet(false, true)) {
            // try restore
            AuthToken tokenFromStorage = storage.read();
            if (tokenFromStorage != null && !tokenFromStorage.isSoonExpired(LESS_THAN_5_MINUTES)) {
                authToken = tokenFromStorage;
                return tokenFromStorage;
            }
        }

        final MRGSMap params = new MRGSMap();
        params.put(PARAM_CLIENT_ID, appId);
        params.put(PARAM_CLIENT_SECRET, appSecret);
        params.put(PARAM_GRANT_TYPE, GRANT_TYPE_DEFAULT);

        // Actual token request
        HttpRequest.Body body = HttpRequest.Body.create(
                MediaType.APPLICATION_FORM,MRGS.formatForHTTP(params, null));

        HttpRequest request = new HttpRequest.Builder()
                .url(host.getOauth())
                .post(body)
                .build();

        // execute() runs on the calling thread, so authorize() blocks for the whole round trip,
        // and its IOException propagates unchanged.
        HttpResponse response = client.newCall(request).execute();
        // Any failure while building the token from the response body is rewrapped as IOException,
        // so authorize() keeps one checked failure type. The previous in-memory token is then left
        // as it was, because the assignment comes after the parse.
        try {
            AuthToken token = new AuthToken(response.body());
            storage.write(token);
            authToken = token;
            return token;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String getAccessToken() {
        // Reading the field once means the null check and the dereference see the same token.
        AuthToken token = authToken;
        return token != null ? token.accessToken : null ;
    }

    @Override
    public boolean isAuthorized() {
        AuthToken token = authToken;
        return token != null && token.isAuthorized();
    }

    @Override
    public boolean isSoonExpired() {
        AuthToken token = authToken;
        // With no token at all this reports soon-expired, so callers can use it as a test for
        // whether authorize() is needed.
        return token == null || token.isSoonExpired(LESS_THAN_5_MINUTES);
    }

    @Override
    public void reset() {
        // wasRestored stays true, so a later authorize() requests a new token instead of trying
        // the deleted file.
        authToken = null;
        storage.clear();
    }
}
