package games.my.mrgs.internal.bus.data

import org.json.JSONObject

/**
 * Result for the validate request.
 *
 * Example:
 * ```json
 * {
 *     "sendToAf": false,    // не отправлять в AF
 *     "status": 0,          // -1 - invalid, 0 - ok, 1 - уже есть в базе,
 *                           // 2 - уже есть, но закрыт
 *     "products": [
 *          {
 *              "productId": "sub1",
 *              "price": 9.99,
 *              "currency": "USD",
 *              "quantity": 1,
 *              "paymentAmount": 9.99,
 *              "isTrialPeriod": false,
 *              "isTestPurchase": false,
 *              "isSubscription": true,
 *              "isNewSubscription": false,
 *              "isFirstPaymentUser": true
 *          }
 *     ]
 * }
 * ```
 */
internal class ValidatedPurchase(
    val paymentSource: PaymentSource,
    val orderId: String,
    val originalServerResponse: String
) {
    /**
     * Codes mirror the server's "status" field. The init block maps each code explicitly, so a new
     * status needs an entry here and a branch there.
     */
    enum class PaymentStatus(val code: Int) {
        INVALID(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2)
    }

    /** Flag for must send it to AF */
    val shouldSendToAppsflyer: Boolean

    /** Status of the purchase from the server side */
    val status: PaymentStatus

    /** List of the [Product]s from the server */
    val products: List<Product>

    init {
        val json = JSONObject(originalServerResponse)
        // A missing "sendToAf" defaults to true, so only an explicit false suppresses sending.
        shouldSendToAppsflyer = json.optBoolean("sendToAf", true)
        // getInt throws if "status" is absent or not numeric, and any code outside -1..2 fails
        // with IllegalStateException carrying the whole response.
        val status = json.getInt("status")
        this.status = when (status) {
            PaymentStatus.INVALID.code -> PaymentStatus.INVALID
            PaymentStatus.OK.code -> PaymentStatus.OK
            PaymentStatus.ALREADY_EXIST.code -> PaymentStatus.ALREADY_EXIST
            PaymentStatus.EXIST_AND_CLOSED.code -> PaymentStatus.EXIST_AND_CLOSED
            else -> error("Unknown status($status) in: $originalServerResponse")
        }
        // "products" is required. An empty array gives an empty list.
        val jsonArray = json.getJSONArray("products")
        products = ArrayList<Product>().apply {
            for (i in 0 until jsonArray.length()) {
                val product = jsonArray.optJSONObject(i)
                add(Product(product))
            }
        }
    }

    /**
     * productId, price, currency and paymentAmount are required, and getString/getDouble throw if
     * they are absent. Every other field falls back to a default.
     */
    class Product(json: JSONObject) {

        val productId: String
        val price: Double
        val currency: String
        val quantity: Int
        val paymentAmount: Double
        val isTrialPeriod: Boolean
        val isTestPurchase: Boolean
        val isSubscription: Boolean
        val isNewSubscription: Boolean
        val isFirstPaymentUser: Boolean

        private val status: Int
        private val firstClientValidation: Boolean?

        init {
            productId = json.getString("productId")
            price = json.getDouble("price")
            currency = json.getString("currency")
            quantity = json.optInt("quantity", 1)
            paymentAmount = json.getDouble("paymentAmount")
            isTrialPeriod = json.optBoolean("isTrialPeriod", false)
            isTestPurchase = json.optBoolean("isTestPurchase", false)
            isSubscription = json.optBoolean("isSubscription", false)
            isNewSubscription = json.optBoolean("isNewSubscription", false)
            isFirstPaymentUser = json.optBoolean("isFirstPaymentUser", false)
            // An absent per-product status counts as INVALID, which makes isFirstClientValidation
            // false.
            status = json.optInt("status", PaymentStatus.INVALID.code)
            firstClientValidation = if (json.has("isFirstClientValidation")) {
                json.getBoolean("isFirstClientValidation")
            } else {
                null
            }
        }

        /**
         * Use this property to check that client-side validation was the first in the process.
         */
        val isFirstClientValidation: Boolean
            get() {
                // A negative status (INVALID) always gives false, even when the server sent
                // isFirstClientValidation = true.
                if (status < 0) return false

                // With no explicit flag, only status OK (0) counts as first. ALREADY_EXIST (1) and
                // EXIST_AND_CLOSED (2) give false.
                return firstClientValidation ?: (status == PaymentStatus.OK.code)
            }
    }
}
