package games.my.mrgs.billing.internal

import org.json.JSONObject

/**
 * Wraps a purchase validation response as JSON. Each getter reads the top-level key first and
 * falls back to the nested "response" object, then to a default. Values are computed again on
 * every read. The StoredTransaction constructor marks the result as cached.
 */
internal class ValidationResultV2(val originalJson: JSONObject, val isCache: Boolean = false) {

    constructor(record: StoredTransaction) : this(record.originalJson(), true)

    val transactionId: String
        get() = if (originalJson.has("transactionId")) {
            originalJson.optString("transactionId", "")
        } else {
            val responseObject = originalJson.optJSONObject("response")
            responseObject?.optString("transactionId", "") ?: ""
        }

    /**
     * With no "sq" key and no products, this is "".
     */
    val productId: String
        get() = if (originalJson.has("sq")) {
            originalJson.optString("sq", "")
        } else productIds.firstOrNull() ?: ""

    /**
     * Skips entries of the "products" array that are not JSON objects. It is empty when "response"
     * or "products" is missing.
     */
    private val products: List<JSONObject>
        get() {
            val list = mutableListOf<JSONObject>()
            val response = originalJson.optJSONObject("response")
            val productsArray = response?.optJSONArray("products")

            if (productsArray != null) {
                for (i in 0 until productsArray.length()) {
                    productsArray.optJSONObject(i)?.run { list.add(this) }
                }
            }

            return list
        }

    /**
     * When "sq" is present this is a single-item list. Otherwise it holds one id per product, and
     * a missing productId becomes "".
     */
    val productIds: List<String>
        get() = if (originalJson.has("sq")) {
            listOf(originalJson.optString("sq", ""))
        } else products.map { it.optString("productId") }

    /**
     * Is 0 when neither location has expiresDate.
     */
    val expiryTime: Long
        get() = if (originalJson.has("expiresDate")) {
            originalJson.optLong("expiresDate")
        } else originalJson.optJSONObject("response")?.optLong("expiresDate") ?: 0L

    val isTrialPeriod: Boolean
        get() = if (originalJson.has("isTrialPeriod")) {
            originalJson.optBoolean("isTrialPeriod")
        } else originalJson.optJSONObject("response")?.optBoolean("isTrialPeriod") ?: false

    val isIntroductoryPeriod: Boolean
        get() = if (originalJson.has("isInIntroOfferPeriod")) {
            originalJson.optBoolean("isInIntroOfferPeriod")
        } else originalJson.optJSONObject("response")?.optBoolean("isInIntroOfferPeriod") ?: false

    /**
     * Without a top-level paymentAmount, the products' amounts are summed, and a missing amount
     * counts as 0.0. For example, products paying 1.99 and 2.99 give 4.98.
     */
    val usd: Double
        get() = if (originalJson.has("paymentAmount")) {
            originalJson.optDouble("paymentAmount", 0.0)
        } else products
            .map { it.optDouble("paymentAmount", 0.0) }
            .sum()

    /**
     * "error" takes precedence over "errorText" when both are present.
     */
    val message: String
        get() = when {
            originalJson.has("error") -> originalJson.optString("error")
            originalJson.has("errorText") -> originalJson.optString("errorText")
            else -> ""
        }

    /**
     * Is null only when there is no "response" object. A missing key inside it yields optString's
     * empty string.
     */
    val developerPayload: String?
        get() = originalJson.optJSONObject("response")?.optString("developerPayload")

    /**
     * Checks only whether the keys are present, so an "error" key with an empty value still counts
     * as a failure.
     */
    val isSuccessful: Boolean
        get() = !originalJson.has("error") && !originalJson.has("errorText")

    val isSandbox: Boolean
        get() = when {
            // At top level the flag is read as an int that must equal 1. Inside "response" it is
            // read as a boolean.
            originalJson.has("isTestPurchase") -> originalJson.optInt("isTestPurchase", 0) == 1
            else -> originalJson.optJSONObject("response")?.optBoolean("isTestPurchase") ?: false
        }

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }
}
