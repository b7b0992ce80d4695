/*
 * Drives TransferManager's service API and the HTTP helpers against a local SdkServer. setUp
 * points the shared MRGSHost at the stub over plain HTTP. Each test then sets the app credentials
 * with useApp and registers the same ones on the server, so calls fetch an OAuth
 * client-credentials token before the API request. Assertions read the order, paths and headers of
 * the recorded requests to check token renewal, retries on server errors and the saved remote
 * config. Sends run off the test thread, so results are waited for by polling.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RetryPolicy;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.utils.HttpExtKt;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerServiceApiTest {

    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        // The SDK is given the application context before its host is read and redirected.
        MRGServiceImpl.setAppContext(RuntimeEnvironment.getApplication());
        server = SdkServer.start();
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        // The host switches to plain HTTP at the stub's address, so every later request in the
        // test goes to this server.
        host.setUseSSL(false);
        host.setHost(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void useApp(String appId, String secret) {
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(appId);
        application.setAppSecret(secret);
    }

    /**
     * Polls up to 100 × 100 ms and then asserts, so a timeout fails the test instead of hanging
     * it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void configIsFetchedWithBearerTokenAndReachesListeners() throws Exception {
        useApp("41", "s41");
        server.addClient("41", "s41");
        server.setConfig("41", new JSONObject().put("fbAdRevenueReporting", true));
        BlockingQueue<MRGSConfig> updates = new LinkedBlockingQueue<>();
        // The queue lets the test block in poll until the listener receives the update.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(updates::add);

        MRGSRemoteConfig.getInstance().updateConfig();

        // Waits up to ten seconds. If nothing arrives, config is null and the next line fails.
        MRGSConfig config = updates.poll(10, TimeUnit.SECONDS);
        assertTrue(config.isFbAdRevenueReportingEnabled());
        assertTrue(MRGSRemoteConfig.getInstance().getLatestConfig().isFbAdRevenueReportingEnabled());
        // The next run has the saved config before the server answers.
        Constructor<RemoteConfigImpl> nextRun = RemoteConfigImpl.class.getDeclaredConstructor();
        // The constructor is not public. A fresh instance made by reflection can only know the
        // config from what was saved.
        nextRun.setAccessible(true);
        assertTrue(nextRun.newInstance().getLatestConfig().isFbAdRevenueReportingEnabled());
        List<SdkServer.Request> requests = server.requests();
        // The first request is the token fetch with the client_credentials grant. The second is
        // the config call, which carries mobTrackingEnabled 0 and a Bearer token.
        assertEquals("/oauth/token/", requests.get(0).path);
        assertEquals("client_credentials", requests.get(0).form.get("grant_type"));
        assertEquals("/api/41/config", requests.get(1).path);
        assertEquals("0", requests.get(1).query.get("mobTrackingEnabled"));
        assertTrue(requests.get(1).authorization.startsWith("Bearer token-"));
    }

    @Test
    public void eventBatchesAreAuthorizedAndTokenIsRenewedWhenSoonExpired() throws Exception {
        useApp("42", "s42");
        server.addClient("42", "s42");
        // A 60-second token lifetime makes the first token count as soon expired, so the next
        // batch has to fetch a new token before sending.
        server.setTokenLifetime(60);
        TransferManager.serviceApi().events("/event/custom/", Arrays.asList(new JSONObject().put("n", 1)));
        await(() -> server.events("event/custom/").size() == 1);
        server.setTokenLifetime(3600);
        // A doubled slash here, and a leading slash in the first call, still end up under
        // event/custom/ on the server.
        TransferManager.serviceApi().events("event//custom/", Arrays.asList(new JSONObject().put("n", 2)));
        await(() -> server.events("event/custom/").size() == 2);
        // A server error is retried.
        server.failNext(1, 503);
        TransferManager.serviceApi().events("event/custom/", Arrays.asList(new JSONObject().put("n", 3)));
        await(() -> server.events("event/custom/").size() == 3);

        assertEquals(3, new JSONArray(server.events("event/custom/").get(2)).getJSONObject(0).getInt("n"));
        List<SdkServer.Request> requests = server.requests();
        assertEquals(6, requests.size()); // token, batch, token (the first was soon expired), batch, 503, batch
        assertEquals("/oauth/token/", requests.get(2).path);
        // The renewed token differs from the first one, and the retry after the 503 reuses the
        // renewed token.
        assertNotEquals(requests.get(1).authorization, requests.get(3).authorization);
        assertEquals(requests.get(3).authorization, requests.get(5).authorization);

        // A server that does not know the token refuses it; a new token is fetched and the batch sent once more.
        server.stop();
        // A new server does not know the cached token. The expected three requests are the refused
        // batch, a new token, and the resent batch.
        server = SdkServer.start();
        server.addClient("42", "s42");
        ((MRGServiceImpl) MRGService.getInstance()).getHost().setHost(server.url());
        TransferManager.serviceApi().events("event/custom/", Arrays.asList(new JSONObject().put("n", 4)));
        await(() -> server.events("event/custom/").size() == 1);
        requests = server.requests();
        assertEquals(3, requests.size());
        assertEquals("/oauth/token/", requests.get(1).path);
        assertNotEquals(requests.get(0).authorization, requests.get(2).authorization);

    }

    @Test
    public void retryRepeatsServerErrorsABoundedNumberOfTimes() throws Exception {
        // A pub API address, so the stub echoes the action back in its JSON body.
        String url = server.url() + "/pub/api.php?action=deviceToken";
        // Two 500s and then a success gives three requests, and the retry policy returns the final
        // 200.
        server.failNext(2, 500);
        HttpResponse response = HttpExtKt.makeHttpRequest(new HttpRequest.Builder().url(url)
                .retryPolicy(new RetryPolicy().retryOnServerErrors()).build());
        assertEquals(200, response.code());
        assertEquals("deviceToken", new JSONObject(response.body()).getString("action"));

        // Five queued 502s outlast this call's retries: it makes three attempts (6 − 3), all 502,
        // and returns the last one. Two injected failures are left over.
        server.failNext(5, 502);
        response = HttpExtKt.makeHttpRequest(new HttpRequest.Builder().url(url)
                .retryPolicy(new RetryPolicy().retryOnServerErrors()).build());
        assertEquals(502, response.code());
        assertEquals(6, server.requests().size());
        // With no retry policy there is one attempt. It takes one of the remaining injected 502s,
        // which makes seven requests in total, and its body holds the error message.
        response = HttpExtKt.makeHttpRequest(new HttpRequest.Builder().url(server.url() + "/api/44/config").build());
        assertEquals(502, response.code());
        assertEquals("injected failure", HttpExtKt.getErrorMessage(response));
        assertEquals(7, server.requests().size());
    }
}
