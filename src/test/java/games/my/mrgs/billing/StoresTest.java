/*
 * Exercises the MRGSBilling implementations picked by platform (HUAWEI, ONESTORE, SAMSUNG,
 * FACEBOOK_CLOUD) under Robolectric. setUp starts MRGService for ANDROID against a fresh
 * SdkServer, using a client id unique to the test. install runs MRGSBillingModule.init again for
 * the wanted platform with module params and settings maps, then attaches a WebBillingTestDelegate
 * that appends to events. Store behaviour is set through StoreService and InAppPurchaseLibrary
 * before each call. awaitEvents polls until the expected number of lines exists, and then the
 * whole event list is compared.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storestub.StoreService;
import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private SdkServer server;
    private String appId;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        // nanoTime gives each test a different client id, so nothing the server keeps per client
        // carries over.
        appId = "stores" + System.nanoTime();
        server.addClient(appId, "secret1");
        MRGServiceParams params = new MRGServiceParams(appId, "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * MRGService stays started for ANDROID; this init, with new params for the given platform,
     * decides which MRGSBilling getInstance returns next. The samsung params test relies on a
     * later install replacing an earlier one.
     */
    private MRGSBilling install(MRGSPlatform platform, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                Map<String, JSONObject> xml) {
        new MRGSBillingModule().init(MRGService.getInstance(), new MRGServiceParams(appId, "secret1", platform), moduleParams, xml);
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(new WebBillingTestDelegate(events));
        return billing;
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 seconds), idling the main looper each time. On
     * timeout it returns quietly and leaves the next assertion to show what is missing.
     */
    private void awaitEvents(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachStoreListsDefinedProductsFailsUnpaidAndValidatesPaidPurchases() throws Exception {
        // Each pair is the MRGSPlatform name and the StoreService key, which is also the expected
        // getBillingName.
        String[][] stores = {{"HUAWEI", "huawei"}, {"ONESTORE", "onestore"}, {"SAMSUNG", "samsung"}};
        for (String[] store : stores) {
            events.clear();
            StoreService service = StoreService.get(store[1]);
            service.reset();
            // Only gems exists in the store, so none is reported invalid.
            service.putProduct(new JSONObject().put("productId", "gems").put("price", "1.99").put("type", "cons"));
            MRGSBilling billing = install(MRGSPlatform.valueOf(store[0]), new HashMap<>(), new HashMap<>());
            assertEquals(store[1], billing.getBillingName());

            billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gems", "cons").addProduct("none", "cons"));
            awaitEvents(1);
            // gems is not yet paid, so this buy is expected to fail with code 0.
            billing.buyItem("gems", "p1");
            awaitEvents(2);
            service.setPaid("gems", true);
            billing.buyItem("gems", "p2");
            awaitEvents(3);
            // For samsung the completion carries a null product id and payload, which the delegate
            // prints as "null".
            String complete = store[1].equals("samsung") ? "complete null null" : "complete gems p2";
            assertEquals(store[0], "[products [none], fail gems 0 Purchase of gems is not paid., " + complete + "]", events.toString());
        }
        // Three receipt checks in all: one for each store's paid purchase and none for the unpaid
        // ones.
        assertEquals(3, server.requests().stream().filter(r -> "BankCheckReceipt".equals(r.query.get("action"))).count());
    }

    @Test
    public void facebookRestoreDeliversPurchasesAndLibraryErrors() throws Exception {
        MRGSBilling billing = install(MRGSPlatform.FACEBOOK_CLOUD, new HashMap<>(), new HashMap<>());
        // The second entry has no purchaseToken, and the first restore is expected to report a
        // count of 1.
        InAppPurchaseLibrary.setPurchases(new JSONArray()
                .put(new JSONObject().put("productID", "gems").put("purchaseToken", "t1"))
                .put(new JSONObject().put("productID", "broken")));
        billing.restoreTransaction();
        awaitEvents(1);
        // With no purchases set, restore reports the library's error as a fail with code -1 and a
        // null product, followed by restored 0.
        InAppPurchaseLibrary.setPurchases(null);
        billing.restoreTransaction();
        awaitEvents(3);
        assertEquals("[restored 1, fail null -1 The cloud gaming daemon is not available., restored 0]", events.toString());
    }

    @Test
    public void samsungParamsComeFromModuleParamsOverXml() throws Exception {
        Map<String, JSONObject> xml = Collections.singletonMap("SamsungBilling", new JSONObject().put("enable", "true").put("mode", "test"));
        // Fetched once; its settings text is expected to follow each later install, so the same
        // object is read after each one.
        BillingDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        SamsungBilling fromXml = (SamsungBilling) install(MRGSPlatform.SAMSUNG, new HashMap<>(), xml);
        assertEquals("MRGSSamsungBillingParams{mode=test}", diagnostic.getSettingsInfo());
        assertEquals("MRGSSamsungBillingParams{mode=test}", fromXml.params.toString());

        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
        // Module params win over the settings mode test, giving test_failure.
        moduleParams.put(MRGSSamsungBillingParams.class, MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST_FAILURE));
        install(MRGSPlatform.SAMSUNG, moduleParams, xml);
        assertEquals("MRGSSamsungBillingParams{mode=test_failure}", diagnostic.getSettingsInfo());

        // Mode matching is case-sensitive: "Test" is not read as test and falls back to
        // production.
        install(MRGSPlatform.SAMSUNG, new HashMap<>(), Collections.singletonMap("SamsungBilling",
                new JSONObject().put("enable", "true").put("mode", "Test")));
        assertEquals("MRGSSamsungBillingParams{mode=production}", diagnostic.getSettingsInfo());
        // Without an enable entry, the SamsungBilling settings yield no params at all.
        assertNull(((SamsungBilling) install(MRGSPlatform.SAMSUNG, new HashMap<>(), Collections.singletonMap("SamsungBilling",
                new JSONObject().put("mode", "test")))).params);
    }

    @Test
    public void facebookRestoresWhatWasBoughtAndConsumesWhatItRestores() throws Exception {
        StoreService.get("facebook_cloud").reset();
        StoreService.get("facebook_cloud").putProduct(new JSONObject().put("productId", "coins_200").put("type", "cons"));
        StoreService.get("facebook_cloud").putProduct(new JSONObject().put("productId", "hat").put("type", "noncons"));
        // coins_200 is already owned in the library, and hat is marked paid so buying it succeeds.
        InAppPurchaseLibrary.setPurchases(new JSONArray().put(new JSONObject().put("productID", "coins_200").put("purchaseToken", "fb-tok-2")));
        InAppPurchaseLibrary.setPaid("hat", true);
        MRGSBilling billing = install(MRGSPlatform.FACEBOOK_CLOUD, new HashMap<>(), new HashMap<>());
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addProduct("coins_200", "cons").addProduct("hat", "noncons"));
        awaitEvents(1);
        billing.buyItem("hat", "p1");
        awaitEvents(2);
        billing.restoreTransaction();
        // Only the first three lines are compared in order; the coins_200 completion is checked
        // only for presence.
        awaitEvents(5);
        assertEquals("[products [], complete hat p1, restored 2]", events.subList(0, 3).toString());
        assertTrue(events.contains("complete coins_200 null"));
        events.clear();
        // Only one purchase is restored the second time. This fits coins_200 (cons) having been
        // consumed by the first restore while hat (noncons) stays.
        billing.restoreTransaction();
        awaitEvents(1);
        assertEquals("restored 1", events.get(0));
    }

    @Test
    public void samsungTestFailureModeFailsEveryStoreRequest() throws Exception {
        StoreService.get("samsung").reset();
        StoreService.get("samsung").putProduct(new JSONObject().put("productId", "gems").put("type", "cons"));
        StoreService.get("samsung").setPaid("gems", true);
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams = new HashMap<>();
        // TEST_FAILURE is expected to make each store request fail with a description naming the
        // mode.
        moduleParams.put(MRGSSamsungBillingParams.class, MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST_FAILURE));
        MRGSBilling billing = install(MRGSPlatform.SAMSUNG, moduleParams, new HashMap<>());
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gems", "cons"));
        awaitEvents(1);
        billing.restoreTransaction();
        awaitEvents(3);
        // Restore reports the failure with code 0 and a null product, then restored 0.
        assertEquals("[products error The request failed in operation mode test_failure., fail null 0 The request failed in operation mode test_failure., restored 0]",
                events.toString());
    }
}
