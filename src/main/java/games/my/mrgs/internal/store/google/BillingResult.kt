package games.my.mrgs.internal.store.google

/**
 * A copy of the billing library's BillingResult, read by reflection.
 */
internal data class BillingResult(val responseCode: Int, val debugMessage: String) {

    companion object {
        /**
         * Reads getResponseCode() and getDebugMessage() of the library's result; a null result
         * counts as ERROR.
         */
        fun from(libResult: Any?): BillingResult {
            if (libResult == null) {
                return BillingResult(BillingClient.BillingResponseCode.ERROR.code, "No billing result.")
            }
            val code = libResult.javaClass.getMethod("getResponseCode").invoke(libResult) as Int
            val message = libResult.javaClass.getMethod("getDebugMessage").invoke(libResult) as String?
            return BillingResult(code, message ?: "")
        }
    }
}
