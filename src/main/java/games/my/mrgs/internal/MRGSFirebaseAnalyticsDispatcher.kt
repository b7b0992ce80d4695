package games.my.mrgs.internal

/**
 * Forwards ad revenue to Firebase Analytics when the firebase module is present.
 */
object MRGSFirebaseAnalyticsDispatcher {

    fun dispatchAdRevenue(
        monetizationNetwork: String,
        mediationNetwork: String,
        currencyCode: String,
        revenue: Double,
        params: Map<String, String>?
    ) {
        throw UnsupportedOperationException("Firebase module")
    }
}
