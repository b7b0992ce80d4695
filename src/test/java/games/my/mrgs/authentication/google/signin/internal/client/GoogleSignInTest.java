/*
 * Tests Google sign-in in three cases: login failing on a Play services error or with no current
 * activity, login through the consent screen with a shadowed Identity authorization client, and
 * AuthorizationClientActivity passing a granted token or a failure to its callback. Tests that
 * need the SDK start it against a stub server and stop that server at the end. Every login or
 * token callback appends to the shared results list, which awaitResult polls while idling the main
 * looper. The granted helper builds the activity-result intent with a success status and an
 * authorization result holding the token.
 */
package games.my.mrgs.authentication.google.signin.internal.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSAuthenticationError;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.utils.OnResultCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    /**
     * Starts empty for each test; callbacks append, and tests read results by index or take them
     * with remove(0).
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void loginAnswersTheServedPlayServicesFailureAndTheMissingActivity() throws Exception {
        SdkServer server = startSdk();
        ActivityController<Activity> current = Robolectric.buildActivity(Activity.class).setup();
        MRGSGoogleSignIn signIn = MRGSGoogleSignIn.getInstance();
        // getInstance returns the same object on every call.
        assertSame(signIn, MRGSGoogleSignIn.getInstance());

        // Without usable Play services, login answers API_ERROR with a description naming the
        // com.google.android.gms package.
        signIn.login(loginCallback());
        awaitResult();
        MRGSError error = (MRGSError) results.remove(0);
        assertEquals(MRGSAuthenticationError.API_ERROR.getCode(), error.getCode());
        assertTrue(error.getDescription(), error.getDescription().contains("com.google.android.gms"));

        // Pausing the only activity leaves none current, so getAccessToken answers NOT_AVAILABLE
        // first and the scoped login then reports an activity is null description.
        current.pause();
        signIn.getAccessToken((token, e) -> results.add(e));
        signIn.login(Collections.singletonList("email"), loginCallback());
        ShadowLooper.idleMainLooper();
        assertEquals(MRGSAuthenticationError.NOT_AVAILABLE.getCode(), ((MRGSError) results.get(0)).getCode());
        assertTrue(((MRGSError) results.get(1)).getDescription().contains("activity is null"));
        // Logout with nobody logged in still leaves isLoggedIn false.
        signIn.logout();
        assertFalse(signIn.isLoggedIn());
        server.stop();
    }

    @Test
    @Config(shadows = ShadowIdentity.class)
    public void loginThroughTheConsentScreenGivesCredentialsWithItsTokenAndLogoutClearsIt() throws Exception {
        SdkServer server = startSdk();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The shadowed client answers authorize with a result that carries only this pending
        // intent and no token, so login must pass through the consent screen.
        PendingIntent consent = PendingIntent.getActivity(host, 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
        ShadowIdentity.result = new AuthorizationResult(null, null, null, Collections.emptyList(), null, consent);
        MRGSGoogleSignIn signIn = MRGSGoogleSignIn.getInstance();

        signIn.login(loginCallback());
        ShadowLooper.idleMainLooper();
        // Login starts AuthorizationClientActivity from the host. The test builds it from that
        // intent and hands it an OK result with a granted token under request code 9001.
        Intent started = shadowOf(host).getNextStartedActivity();
        AuthorizationClientActivity activity = Robolectric.buildActivity(AuthorizationClientActivity.class, started).setup().get();
        activity.onActivityResult(9001, Activity.RESULT_OK, granted("google-token"));
        awaitResult();
        MRGSCredentials credentials = (MRGSCredentials) results.remove(0);
        // The credentials carry the granted token, and the user now counts as logged in.
        assertEquals("google-token", credentials.getAccessToken().getAccessToken());
        assertTrue(signIn.isLoggedIn());

        // After logout, getAccessToken answers NOT_LOGGED_IN.
        signIn.logout();
        assertFalse(signIn.isLoggedIn());
        signIn.getAccessToken((token, e) -> results.add(e));
        ShadowLooper.idleMainLooper();
        assertEquals(MRGSAuthenticationError.NOT_LOGGED_IN.getCode(), ((MRGSError) results.get(0)).getCode());
        server.stop();
    }

    @Test
    public void authorizationActivityHandsTheGrantedTokenOrTheFailureToItsCallback() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PendingIntent consent = PendingIntent.getActivity(host, 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);

        // The activity launches the consent pending intent's IntentSender for a result.
        AuthorizationClientActivity activity = launch(host, consent);
        assertEquals(consent.getIntentSender(), shadowOf(activity).getLastIntentSenderRequest().intentSender);
        // An OK result with a granted authorization gives the token to onSuccess and finishes the
        // activity.
        activity.onActivityResult(9001, Activity.RESULT_OK, granted("google-token"));
        assertEquals("google-token", results.get(0));
        assertTrue(activity.isFinishing());

        activity = launch(host, consent);
        // RESULT_CANCELED gives API_ERROR to onFailure and also finishes the activity.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent());
        assertEquals(MRGSAuthenticationError.API_ERROR.getCode(), ((MRGSError) results.get(1)).getCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Starts a stub server and the SDK pointed at it over plain HTTP; the caller must stop the
     * returned server.
     */
    private static SdkServer startSdk() throws Exception {
        SdkServer server = SdkServer.start();
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
        return server;
    }

    /**
     * Polls up to 50 rounds of 20 ms with the main looper idled, about one second. It returns
     * without failing if nothing arrives, so the caller's next read of results fails instead.
     */
    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Builds the activity-result data as safe parcelables under the extra keys status and
     * authorization_result: a success status, and an authorization result whose access token is
     * the given string with the profile scope granted.
     */
    private static Intent granted(String token) {
        Intent data = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(Status.RESULT_SUCCESS, data, "status");
        SafeParcelableSerializer.serializeToIntentExtra(new AuthorizationResult(null, token,
                null, Collections.singletonList("profile"), null, null), data, "authorization_result");
        return data;
    }

    /**
     * Starts the authorization activity for the consent intent with a callback that appends the
     * token or the error to results. It then builds and sets up the activity from the intent the
     * host started.
     */
    private AuthorizationClientActivity launch(Activity host, PendingIntent consent) {
        AuthorizationClientActivity.startActivity(host, consent, new OnResultCallback<String, MRGSError>() {
            @Override
            public void onSuccess(String token) {
                results.add(token);
            }

            @Override
            public void onFailure(MRGSError error) {
                results.add(error);
            }
        });
        Intent started = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(AuthorizationClientActivity.class, started).setup().get();
    }

    /**
     * Login callback that appends the credentials on success and the error on failure.
     */
    private MRGSLoginCallback loginCallback() {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        };
    }

    /** The served authorization client, whose authorize() answers with the test's result (no Play services here). */
    @Implements(Identity.class)
    public static class ShadowIdentity {
        /**
         * Set by a test before login; authorize hands it back unchanged.
         */
        static AuthorizationResult result;

        @Implementation
        protected static AuthorizationClient getAuthorizationClient(Activity activity) {
            // Gets the real client through the Context overload, which this shadow does not
            // replace. It wraps that client in a proxy that answers authorize with the stored
            // result as a completed task and forwards every other method.
            AuthorizationClient served = Identity.getAuthorizationClient((Context) activity);
            return (AuthorizationClient) Proxy.newProxyInstance(AuthorizationClient.class.getClassLoader(),
                    new Class<?>[]{AuthorizationClient.class}, (proxy, method, args) ->
                            method.getName().equals("authorize") ? Tasks.forResult(result) : method.invoke(served, args));
        }
    }
}
