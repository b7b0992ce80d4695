@file:JvmName("BillingDispatch")
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase

/**
 * Hands a server-validated purchase to the core's listeners; an answer they can't read is logged.
 */
internal fun dispatchValidatedPurchase(store: String, orderId: String, serverAnswer: String) {
    try {
        CoreDispatcher.dispatchValidatedPurchase(ValidatedPurchase(PaymentSource(store), orderId, serverAnswer))
    } catch (e: Exception) {
        MRGSLog.error("MRGSBilling couldn't dispatch validated purchase", e)
    }
}
