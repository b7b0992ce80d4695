@file:JvmName("BillingDispatch")
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import org.json.JSONObject

/**
 * Hands a server-validated purchase to the core's listeners; an answer they can't read is logged.
 * BillingCheckHandler already reports BankCheckReceipt answers to AppsFlyer, so this copy is not sent there again.
 */
internal fun dispatchValidatedPurchase(store: String, orderId: String, serverAnswer: String) {
    try {
        val answer = JSONObject(serverAnswer).put("sendToAf", false).toString()
        CoreDispatcher.dispatchValidatedPurchase(ValidatedPurchase(PaymentSource(store), orderId, answer))
    } catch (e: Exception) {
        MRGSLog.error("MRGSBilling couldn't dispatch validated purchase", e)
    }
}
