/*
 * Exercises the authentication module's CRM subscriptions and MyGames flows against a stub SDK
 * server, started fresh for each test and stopped after it. Each test starts the SDK with the
 * server's client app1 and user u1, optionally with MyGames params. It then triggers a flow and
 * checks started intents, listener results, the subscription screen's WebView bridge or the signed
 * hub URL. Callbacks land in the shared results list, and await polls a condition while idling the
 * main looper, because answers come back from background requests. The server also plays the
 * remote side by confirming subscriptions, signing in sessions and failing chosen requests.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.MRGSCRMNetwork;
import games.my.mrgs.authentication.crm.MRGSCRMSubscription;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage;
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity;
import games.my.mrgs.internal.MRGSDefine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    private SdkServer server;
    /**
     * JUnit creates a new test instance for each test, so this list starts empty every time. Tests
     * read it by index, so the order of additions matters.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        // Registers the same client id and secret that start() passes to MRGServiceParams.
        server.addClient("app1", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts the SDK against the stub server over plain HTTP, adding MyGames auth params only when
     * they are given. It then sets user u1 and returns a set-up activity for the flows that launch
     * screens.
     */
    private Activity start(MRGSMyGamesAuthParams myGames) {
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        if (myGames == null) {
            MRGService.start(RuntimeEnvironment.getApplication(), params);
        } else {
            MRGService.start(RuntimeEnvironment.getApplication(), params, myGames);
        }
        MRGSUsers.getInstance().setUserId("u1");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Polls up to 600 rounds of idling the main looper and sleeping 20 ms, about 12 seconds. It
     * asserts the condition at the end, so a timeout fails the test instead of passing silently.
     */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    @Test
    public void telegramSubscribeIsReportedToTheListenerOnceTheServerConfirmsIt() throws Exception {
        Activity activity = start(null);
        List<List<MRGSCRMSubscription>> reported = new ArrayList<>();
        MRGSCRM.getInstance().setOnSubscribedListener(reported::add);

        // The subscribe callback gets null, meaning no error, and the started intent is a VIEW of
        // the server's /crm/link/ URL.
        MRGSCRM.getInstance().subscribe(activity,
                MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.TELEGRAM).build(), results::add);
        await(() -> !results.isEmpty());
        assertNull(results.get(0));
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith(server.url() + "/crm/link/"));

        // Once the server confirms the link, the subscribed listener fires. After a further 300 ms
        // and another idle it must still have fired only once, with one Telegram subscription
        // carrying a positive timestamp.
        server.confirmSubscription(link.getDataString());
        await(() -> !reported.isEmpty());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reported.size());
        assertEquals(MRGSCRMNetwork.TELEGRAM, reported.get(0).get(0).getNetwork());
        assertTrue(reported.get(0).get(0).getSubscribedAt() > 0);

        // isSubscribed then reports the same Telegram subscription as the second result.
        MRGSCRM.getInstance().isSubscribed((list, error) -> results.add(list));
        await(() -> results.size() == 2);
        assertEquals(MRGSCRMNetwork.TELEGRAM, ((MRGSCRMSubscription) ((List<?>) results.get(1)).get(0)).getNetwork());
    }

    @Test
    public void emailUrlCarriesTheSessionTokenWhoseCheckSignsInToMyGames() throws Exception {
        // The returned URL points at the MyGames account host and carries the client id, the
        // device country, a language that starts with the device language plus an underscore, and
        // a session token ending in -u1, the current user id.
        start(MRGSMyGamesAuthParams.init("client-1"));
        MRGSCRM.getInstance().requestSubscriptionUrl(MRGSCRM.SubscriptionUrlParams
                .newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).setEmail("a@b.c").build(), (url, error) -> results.add(url));
        await(() -> !results.isEmpty());

        Uri url = Uri.parse((String) results.get(0));
        assertEquals("account.my.games", url.getHost());
        assertEquals("client-1", url.getQueryParameter("client_id"));
        assertEquals(MRGSDevice.getInstance().getCountry(), url.getQueryParameter("country"));
        assertTrue(url.getQueryParameter("lang").startsWith(MRGSDevice.getInstance().getLanguage() + "_"));
        String sessionToken = url.getQueryParameter("session_token");
        assertTrue(sessionToken.endsWith("-u1"));

        // Once the server signs in that session, MyGames picks up the access token and the user
        // without any further call from the test.
        server.signInSession(sessionToken, "mg-user", "mg-token");
        await(() -> MRGSMyGames.getInstance().getAccessToken() != null);
        assertEquals("mg-token", MRGSMyGames.getInstance().getAccessToken().getAccessToken());
        assertEquals("mg-user", MRGSMyGames.getInstance().getCurrentUser().getUserId());
    }

    @Test
    public void subscriptionScreenSendsContinueThenOneCloseAndCrmReportsCancelByUser() throws Exception {
        Activity activity = start(MRGSMyGamesAuthParams.init("client-1"));
        List<Integer> events = new ArrayList<>();
        // The codes 100, 101 and 102 mark continue, closed and closed by user. The expected list
        // 100, 101 therefore means the back press after closeWindow added no second close event.
        MyGamesSubscriptionActivity.start(activity, "https://account.my.games/subscription/",
                new MyGamesSubscriptionActivity.OnSubscriptionEvent() {
                    public void onContinuePressed() { events.add(100); }
                    public void onClosed() { events.add(101); }
                    public void onClosedByUser() { events.add(102); }
                });
        MyGamesSubscriptionActivity screen = open(activity);
        WebView webView = screen.findViewById(games.my.mrgs.authentication.R.id.web_view);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertEquals("https://account.my.games/subscription/", shadowWebView.getLastLoadedUrl());
        // The page's bridge object is registered under the name MRGS.
        Object js = shadowWebView.getJavascriptInterface("MRGS");
        call(js, "onContinuePressed");
        call(js, "closeWindow");
        shadowOf(Looper.getMainLooper()).idle();
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(100, 101), events);
        assertTrue(screen.isFinishing());

        // A MY_GAMES_EMAIL subscribe opens the same screen, and leaving it through the up button
        // must answer the subscribe callback with the CANCELED error.
        MRGSCRM.getInstance().subscribe(activity,
                MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL).build(), results::add);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        open(activity).onSupportNavigateUp();
        await(() -> !results.isEmpty());
        assertEquals(MRGSAuthenticationError.CANCELED.getCode(), ((MRGSError) results.get(0)).getCode());
    }

    /** As the page's script does, through WebView's bridge. */
    private static void call(Object js, String name) throws Exception {
        // Looks up the public no-argument bridge method by name and calls it on the test thread;
        // setAccessible lets the call through even if the bridge class itself is not public.
        Method method = js.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(js);
    }

    /**
     * Pops the next started intent from the host's queue and builds a set-up subscription screen
     * from it.
     */
    private static MyGamesSubscriptionActivity open(Activity activity) {
        return Robolectric.buildActivity(MyGamesSubscriptionActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void hubOpensTheSignedUrlWithSortedParams() throws Exception {
        start(MRGSMyGamesAuthParams.init("client-1"));
        MRGSMyGamesHubPage page = new MRGSMyGamesHubPage();
        // Params are put in tab, id order, and the nickname holds &, spaces and =, so the test can
        // check both sorting and encoding.
        page.getParams().put("tab", "news");
        page.getParams().put("id", "5");
        MRGSUsers.getInstance().setNickname("Ann & Bob=1");
        // The nickname is cleared right after openHub, so finding it in the URL shows it was read
        // during the call.
        MRGSMyGames.getInstance().openHub(page, "menu");
        MRGSUsers.getInstance().setNickname(null);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        String prefix = server.url() + "/pub/mygamesHub.php?";
        assertTrue(url, url.startsWith(prefix));
        // The signed data is everything between the ? and the last &hash=, and its keys must
        // already be in TreeSet order, that is, sorted.
        String data = url.substring(prefix.length(), url.lastIndexOf("&hash="));
        List<String> keys = new ArrayList<>();
        for (String pair : data.split("&")) keys.add(pair.substring(0, pair.indexOf('=')));
        assertEquals(new java.util.TreeSet<>(keys).toString(), keys.toString());
        // Page params are sorted too and encoded as one path value: id=5&tab=news becomes
        // path=id%3D5%26tab%3Dnews, and the nickname becomes Ann+%26+Bob%3D1.
        assertTrue(data.contains("path=id%3D5%26tab%3Dnews"));
        assertTrue(data, data.contains("&nickname=Ann+%26+Bob%3D1&"));
        // The hash is the MD5 of the data, the result of MRGSDefine.show_encript_string on
        // SERVER_ENCRYPT, and the client secret, joined by &.
        assertEquals(MRGS.md5(data + "&" + MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT) + "&secret1"),
                url.substring(url.lastIndexOf("&hash=") + 6));
    }

    @Test
    public void isSubscribedAnswersAnEmptyListWithTheUserIdOrServerError() throws Exception {
        start(null);
        // With no current user, one of the two error descriptions must read userId is required.
        MRGSUsers.getInstance().setUserId(null);
        MRGSCRM.getInstance().isSubscribed((list, error) -> {
            results.add(list);
            results.add(error);
        });
        // The server fails the next subscriptions request with status 500, so the second call,
        // given user u2 explicitly, also ends with an empty list and an error.
        server.failNext(1, 500, "v2/subscriptions/get/");
        MRGSCRM.getInstance().isSubscribed("u2", (list, error) -> {
            results.add(list);
            results.add(error);
        });
        await(() -> results.size() == 4);
        // Each callback adds its list and then its error, so indexes 0 and 2 hold lists and 1 and
        // 3 hold errors, whichever call answers first.
        assertTrue(((List<?>) results.get(0)).isEmpty() && ((List<?>) results.get(2)).isEmpty());
        List<String> texts = List.of(((MRGSError) results.get(1)).getDescription(), ((MRGSError) results.get(3)).getDescription());
        assertTrue(texts.toString(), texts.contains("userId is required.") && texts.get(0) != null && texts.get(1) != null);
    }
}
