/*
 * Covers the MyGames web billing path of MRGSMyGamesBilling under Robolectric: region availability
 * asked from the SdkServer, products the server lists for the client id, and a payment page in
 * MyGamesBillingActivity. A purchase starts that activity with the product's paymentUrl. The
 * page's result comes back either as a deep-link intent carrying result JSON and
 * market_purchase_token, or through purchaseResult. Each test then compares the delegate's lines
 * and the BankCheckReceipt requests that followed. installWebBilling runs in every test before any
 * web billing answer is checked.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class WebBillingTest {

    private SdkServer server;
    private String appId;
    /**
     * Kept so that installWebBilling initialises the module with the same client id and server
     * host.
     */
    private MRGServiceParams params;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        appId = "web" + System.nanoTime();
        server.addClient(appId, "secret1");
        params = new MRGServiceParams(appId, "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void installWebBilling() throws Exception {
        // Enables web billing through the MyGamesBilling settings entry; the platform stays
        // ANDROID.
        new MRGSBillingModule().init(MRGService.getInstance(), params, new HashMap<>(),
                Collections.singletonMap("MyGamesBilling", new JSONObject().put("enable", "true")));
    }

    /**
     * Waits for one answer and returns it. get(0) throws IndexOutOfBoundsException if nothing
     * arrived in time.
     */
    private static <T> T await(List<T> answers) throws InterruptedException {
        return await(answers, 1).get(0);
    }

    private static <T> List<T> await(List<T> answers, int count) throws InterruptedException {
        // Up to 500 polls, 10 ms apart, idling the main looper, until count answers exist. The
        // list is returned as it is, possibly short.
        for (int i = 0; i < 500 && answers.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers;
    }

    @Test
    public void regionAvailabilityIsAskedFromTheServerOnceWebBillingIsInstalled() throws Exception {
        List<MRGSError> errors = new ArrayList<>();
        // Before installWebBilling, a region query answers at once with an initialisation error,
        // which is read without waiting.
        new MyGamesBillingDelegate().isAvailableInCurrentRegion((available, error) -> errors.add(error));
        assertEquals("MRGSMyGamesBilling wasn't initialized yet", errors.get(0).getDescription());
        // Taken before install and used after it, so this same instance is expected to work once
        // the module is installed.
        MRGSMyGamesBilling billing = MRGSMyGamesBilling.getInstance();

        installWebBilling();
        // With regions "DE","RU" the current region is reported unavailable, while an explicit RU
        // is reported available.
        server.setPaymentRegions("DE", "RU");
        List<Boolean> current = new ArrayList<>();
        billing.isAvailableInCurrentRegion((available, error) -> current.add(available));
        assertFalse(await(current));

        List<MRGSMyGamesBillingRequestRegionResult> withCode = new ArrayList<>();
        billing.requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams.builder().setStoreCountryCode("RU").build(),
                (result, error) -> withCode.add(result));
        assertTrue(await(withCode).isAvailable());
        // The explicit country code reaches the server as the storeCountryCode query value.
        assertEquals("RU", server.requests().get(server.requests().size() - 1).query.get("storeCountryCode"));

        server.setPaymentRegions("RU", "RU");
        List<MRGSMyGamesBillingRequestRegionResult> withoutCode = new ArrayList<>();
        billing.requestRegionAvailability((result, error) -> withoutCode.add(result));
        assertTrue(await(withoutCode).isAvailable());
        // Without a code, no storeCountryCode is sent.
        assertNull(server.requests().get(server.requests().size() - 1).query.get("storeCountryCode"));
    }

    @Test
    public void pageResultsReachTheDelegateAsPurchasedFailedAndCancelled() throws Exception {
        installWebBilling();
        server.setMyGamesProducts(appId, new JSONArray().put(new JSONObject().put("productId", "gems")
                .put("paymentUrl", "https://billing.example/pay/gems")));
        MRGSMyGamesBilling billing = MRGSMyGamesBilling.getInstance();
        List<String> events = new ArrayList<>();
        billing.setDelegate(new WebBillingTestDelegate(events));
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gems", "cons").addProduct("none", "cons"));
        // gems is known to the server, so only none is invalid.
        assertEquals("products [none]", await(events));

        // One page result for each purchase: success, failure with a detail, and cancellation.
        String[] results = {"{\"status\":\"successfulPurchase\"}", "{\"status\":\"failedPurchase\",\"detail\":\"declined\"}",
                "{\"status\":\"cancelledPayment\"}"};
        for (int i = 0; i < results.length; i++) {
            billing.buyItem("gems", "payload");
            // buyItem opens the page activity with the product's paymentUrl as the url extra.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("https://billing.example/pay/gems", started.getStringExtra("url"));
            ActivityController<MyGamesBillingActivity> page = Robolectric.buildActivity(MyGamesBillingActivity.class, started).create();
            // The page gets its result as a VIEW intent on the app's scheme, with result JSON and
            // market_purchase_token as query values, and then finishes.
            page.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mrgs-games.my.mrgs://games.my.mrgs.billing")
                    .buildUpon().appendQueryParameter("result", results[i]).appendQueryParameter("market_purchase_token", "t1").build()));
            assertTrue(page.get().isFinishing());
            // The products line plus one line for each result so far: i + 2 lines, so two after
            // the first result (i = 0).
            await(events, i + 2);
        }
        // Only the successful result led to a receipt check, with billing mygames and
        // transactionId t1.
        assertEquals("mygames t1", server.requests().stream().filter(r -> "BankCheckReceipt".equals(r.query.get("action")))
                .map(r -> r.form.get("billing") + " " + r.form.get("transactionId")).collect(Collectors.joining(",")));
        // failedPurchase maps to code 5 with its detail as description; cancelledPayment maps to
        // code 1 with an empty description, hence the trailing space.
        assertEquals("[products [none], complete gems payload, fail gems 5 declined, fail gems 1 ]", events.toString());
    }

    @Test
    public void loadedProductsGiveTheServersSkuTitlePriceAndCurrency() throws Exception {
        installWebBilling();
        server.setMyGamesProducts(appId, new JSONArray().put(new JSONObject().put("productId", "crystals_100")
                .put("title", "100 crystals").put("price", "2.49").put("currency", "EUR")));
        MRGSMyGamesBilling billing = MRGSMyGamesBilling.getInstance();
        List<String> events = new ArrayList<>();
        billing.setDelegate(new WebBillingTestDelegate(events));
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addProduct("crystals_100", "cons"));
        assertEquals("products []", await(events));
        MRGSBillingProduct product = billing.getProductInfo("crystals_100");
        // sku, title, price and currency are all taken from the server's product entry.
        assertEquals("crystals_100 100 crystals 2.49 EUR", product.getSku() + " " + product.getTitle() + " " + product.getPrice() + " " + product.getCurrency());
    }

    /**
     * Installs, serves one gems product, loads it and buys it. Returns the page activity, set up
     * (created, started, resumed) from the intent that buyItem started.
     */
    private ActivityController<MyGamesBillingActivity> openPage(List<String> events) throws Exception {
        installWebBilling();
        server.setMyGamesProducts(appId, new JSONArray().put(new JSONObject().put("productId", "gems").put("paymentUrl", "https://billing.example/pay/gems")));
        MRGSMyGamesBilling billing = MRGSMyGamesBilling.getInstance();
        billing.setDelegate(new WebBillingTestDelegate(events));
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gems", "cons"));
        await(events);
        billing.buyItem("gems", "payload");
        return Robolectric.buildActivity(MyGamesBillingActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    private String receiptTransactionIds() {
        // transactionIds of all receipt checks joined by commas, so a single id means exactly one
        // check.
        return server.requests().stream().filter(r -> "BankCheckReceipt".equals(r.query.get("action")))
                .map(r -> r.form.get("transactionId")).collect(Collectors.joining(","));
    }

    @Test
    public void aWebViewPurchaseSendsThePagesMarketPurchaseToken() throws Exception {
        List<String> events = new ArrayList<>();
        // The page reports through purchaseResult; the marketPurchaseToken in the JSON becomes the
        // receipt's transactionId.
        openPage(events).get().purchaseResult("{\"status\":\"successfulPurchase\",\"marketPurchaseToken\":\"w1\"}");
        assertEquals("[products [], complete gems payload]", await(events, 2).toString());
        assertEquals("w1", receiptTransactionIds());
    }

    @Test
    public void rotatingThePageMidPaymentKeepsThePaidPurchase() throws Exception {
        List<String> events = new ArrayList<>();
        ActivityController<MyGamesBillingActivity> page = openPage(events);
        Configuration rotated = new Configuration(page.get().getResources().getConfiguration());
        // Flips to the other orientation (landscape unless already landscape), so the
        // configuration really changes.
        rotated.orientation = rotated.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // The result goes to the activity current after the change, and the purchase must still
        // complete with w2.
        page.configurationChange(rotated);
        page.get().purchaseResult("{\"status\":\"successfulPurchase\",\"marketPurchaseToken\":\"w2\"}");
        assertEquals("[products [], complete gems payload]", await(events, 2).toString());
        assertEquals("w2", receiptTransactionIds());
    }
}
