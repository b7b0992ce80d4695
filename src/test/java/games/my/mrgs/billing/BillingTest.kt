/*
 * Drives MRGSBilling end to end under Robolectric. Each test starts MRGService against a fresh
 * SdkServer, sets a Recorder as the billing delegate, and then checks the exact lines recorded and
 * the requests the server received. The AMAZON tests first give PurchasingService its products and
 * a purchase outcome. They then call requestProductsInfo, buyItem and restoreTransaction and wait
 * for the matching line with Recorder.await. Server requests are filtered by their action query
 * value; the form fields of BankCheckReceipt requests are compared.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.UserData
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.AmazonBilling
import games.my.mrgs.billing.internal.TransactionStorage
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.SdkServer
import java.util.Collections

/** Records each delegate call as one line. */
class Recorder : MRGSBillingDelegate {
    /**
     * Synchronized wrapper, so each add and read takes the list's lock. Lines keep the order of
     * the delegate calls, which the exact-list assertions rely on.
     */
    val calls: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Reads the "status" field of the raw purchase result JSON: -1 when the field is missing, and
     * null (printed as "null") when there is no raw result. The tests expect 0 for a first
     * purchase and 1 when a restore returns the receipt again, e.g. "complete pass p2 status 1".
     */
    private fun status(t: MRGSBillingEntities.MRGSBankTransaction) =
        t.rawPurchaseResult?.let { JSONObject(it).optInt("status", -1) }

    override fun onReceiveProductsResponse(products: List<MRGSBillingProduct>, invalidProductIds: List<String>) {
        // Records SKUs, not whole products. For example, a request for pass and nope, with only
        // pass in PurchasingService, gives "products [pass] invalid [nope]".
        calls.add("products ${products.map { it.sku }} invalid $invalidProductIds")
    }

    override fun onReceiveProductsError(error: MRGSError) { calls.add("products error ${error.code}") }

    override fun onPurchaseComplete(t: MRGSBillingEntities.MRGSBankTransaction) {
        calls.add("complete ${t.productId} ${t.developerPayload} status ${status(t)}")
    }

    override fun onPurchasePending(t: MRGSBillingEntities.MRGSBankTransaction) { calls.add("pending ${t.productId}") }

    override fun onPurchaseFail(t: MRGSBillingEntities.MRGSBankTransaction, error: MRGSError) {
        calls.add("fail ${t.productId} ${error.code} ${error.description}")
    }

    override fun onTransactionsRestoreCompleted(count: Int) { calls.add("restored $count") }

    /** Runs the main looper until a line starting with [line] has been recorded. */
    fun await(line: String) {
        // Up to 200 rounds: idle the main looper so posted callbacks run, check the prefix, then
        // sleep 50 ms, for about 10 seconds in all. Matching by prefix lets "products [gem]" match
        // "products [gem] invalid []".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (calls.any { it.startsWith(line) }) return
            Thread.sleep(50)
        }
        throw AssertionError("no \"$line\" in $calls")
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private lateinit var server: SdkServer
    /**
     * JUnit makes a new test instance for each test method, so each test gets a new Recorder whose
     * calls start empty; the exact-list assertions depend on that.
     */
    private val recorder = Recorder()

    @Before
    fun setUp() {
        server = SdkServer.start()
        // Clears products and any purchase outcome left by an earlier test, so a buy is expected
        // to fail until setPurchaseOutcome is called.
        PurchasingService.reset()
        // The restore test sets u1 and u2; clearing the id keeps later tests from running as that
        // user.
        MRGSUsers.getInstance().setUserId(null)
    }

    @After
    fun tearDown() = server.stop()

    private fun start(platform: MRGSPlatform): MRGSBilling {
        val params = MRGServiceParams("app1", "secret1", platform)
        params.host = server.url()
        params.isUseSSL = false
        MRGService.start(RuntimeEnvironment.getApplication(), params)
        return MRGSBilling.getInstance().also { it.setDelegate(recorder) }
    }

    @Test
    fun amazonPurchaseIsValidatedStoredDispatchedOnceAndKnownOnRestore() {
        val billing = start(MRGSPlatform.AMAZON)
        assertTrue(billing is AmazonBilling)
        PurchasingService.putProduct(Product("pass", ProductType.ENTITLED, "Pass", "Season pass", "$4.99"))
        billing.requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest().addProduct("pass", "noncons").addProduct("nope", "cons"))
        recorder.await("products [pass] invalid [nope]")

        billing.buyItem("pass", "p1")
        // No purchase outcome has been set since reset, so this purchase is expected to fail with
        // code 1.
        recorder.await("fail pass 1 Failed")

        val dispatched = Collections.synchronizedList(mutableListOf<ValidatedPurchase>())
        // Unconfined starts the collector at once on this thread, so it is subscribed to
        // purchaseValidated before the next purchase is validated.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        scope.launch { CoreDelegates.purchaseValidated.collect { dispatched.add(it) } }
        PurchasingService.setPurchaseOutcome(PurchaseResponse.RequestStatus.SUCCESSFUL, UserData("amazon-user", "US"))
        billing.buyItem("pass", "p2")
        recorder.await("complete pass p2 status 0")
        val receipt = server.requests().last { it.query["action"] == "BankCheckReceipt" }.form
        assertEquals("amazon", receipt["billing"])
        assertEquals("amazon-user", receipt["transactionUser"])
        // Count taken before the restore, so that the restore's extra receipt check can be
        // measured against it.
        val checks = server.requests().count { it.query["action"] == "BankCheckReceipt" }
        // Exactly one ValidatedPurchase carries the receipt's transactionId, so validation is
        // dispatched once for this purchase.
        assertEquals(1, dispatched.count { it.orderId == receipt["transactionId"] })
        assertEquals(ValidatedPurchase.PaymentStatus.OK, dispatched.last().status)
        assertTrue(TransactionStorage { 0L }.readTransactions().containsKey("pass"))

        billing.restoreTransaction()
        recorder.await("complete pass p2 status 1")
        recorder.await("restored 1")
        val restored = server.requests().filter { it.query["action"] == "BankCheckReceipt" }
        // Restore is expected to send exactly one more receipt check, with the same transaction
        // user and sandbox "false".
        assertEquals(checks + 1, restored.size)
        assertEquals("amazon-user", restored.last().form["transactionUser"])
        assertEquals("false", restored.last().form["sandbox"])
        scope.cancel()
    }

    @Test
    fun amazonReceiptAnswered503IsReportedOnlyOnceItsRetryIsAnswered() {
        val billing = start(MRGSPlatform.AMAZON)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        PurchasingService.putProduct(Product("gem", ProductType.CONSUMABLE, "Gem", "One gem", "$0.99"))
        billing.requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gem", "cons"))
        recorder.await("products [gem]")
        val gem = billing.getProductInfo("gem")
        assertEquals(listOf("Gem", "One gem", "$0.99", "cons"), listOf(gem.title, gem.description, gem.price, gem.type))
        PurchasingService.setPurchaseOutcome(PurchaseResponse.RequestStatus.SUCCESSFUL, UserData("amazon-user", "US"))
        // The next BankCheckReceipt is answered with 503, yet the purchase is still expected to
        // complete.
        server.failNext(1, 503, "BankCheckReceipt")
        billing.buyItem("gem", "p")
        shadowOf(Looper.getMainLooper()).idle()
        screen.pause().stop() // leaving the screen sends applicationExit, after the kept receipt
        recorder.await("complete gem p status 0")
        // Exact list: the 503 produced no fail or pending line, only the completion.
        assertEquals(listOf("products [gem] invalid []", "complete gem p status 0"), recorder.calls)
    }

    @Test
    fun restoredAmazonReceiptCompletesFromTheUsersStoredTransaction() {
        MRGSUsers.getInstance().setUserId("u1")
        val billing = start(MRGSPlatform.AMAZON)
        PurchasingService.putProduct(Product("pass", ProductType.ENTITLED, "Pass", "Season pass", "$4.99"))
        billing.requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest().addProduct("pass", "noncons"))
        recorder.await("products [pass]")
        PurchasingService.setPurchaseOutcome(PurchaseResponse.RequestStatus.SUCCESSFUL, UserData("amazon-user", "US"))
        billing.buyItem("pass", "p")
        recorder.await("complete pass p status 0")
        val checks = server.requests().count { it.query["action"] == "BankCheckReceipt" }

        billing.restoreTransaction()
        recorder.await("restored 1")
        // Restoring for the same user u1 repeats the completion with status 0 and makes no new
        // receipt check.
        assertEquals(2, recorder.calls.count { it.endsWith("status 0") })
        assertEquals(checks, server.requests().count { it.query["action"] == "BankCheckReceipt" })

        // For u2 the restore is expected to end in status 1 rather than repeat u1's status 0.
        MRGSUsers.getInstance().setUserId("u2")
        billing.restoreTransaction()
        recorder.await("complete pass p status 1")
    }

    @Test
    fun withoutStoreEveryRequestIsAnsweredNotAvailable() {
        // Clears the singleton so getInstance builds a new one; this test never calls start.
        MRGSBilling.instance = null
        val billing = MRGSBilling.getInstance()
        billing.setDelegate(recorder)
        billing.requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gems", "cons"))
        billing.buyItem("gems")
        billing.restoreTransaction()
        assertFalse(billing.isBillingAvailable(RuntimeEnvironment.getApplication()))
        val notAvailable = "0 MRGSBilling billing is not available on this platform"
        // Checked without idling the looper, so all three answers must be recorded by the time the
        // calls return; the fail line has code 0 and this description.
        assertEquals(listOf("products error 0", "fail gems $notAvailable", "restored 0"), recorder.calls)
    }
}
