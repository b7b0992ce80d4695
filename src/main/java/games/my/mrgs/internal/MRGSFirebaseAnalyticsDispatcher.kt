package games.my.mrgs.internal

import games.my.mrgs.MRGService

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
        (MRGService.getInstance() as MRGServiceImpl).firebaseProvider
            ?.logAdRevenue(monetizationNetwork, mediationNetwork, currencyCode, revenue, params)
    }
}
