/*
 * Turns the server's answer to a Google purchase check into Firebase purchase events, using the
 * same tracking path as purchases from the core bus.
 */
package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.bus.data.PaymentSource
import games.my.mrgs.internal.bus.data.ValidatedPurchase

/**
 * Handles payments_android_add answers: a validated Google purchase is reported to Firebase like
 * one from the core bus.
 */
internal class PaymentCheckHandler : MRGSTransferManager.MRGSTransferManagerDelegate {

    override fun uploadFinished(response: String?, requestInfo: MRGSMap?) {
        // A null response returns before any parsing; an answer the ValidatedPurchase constructor
        // rejects is logged and skipped.
        val purchase = try {
            ValidatedPurchase(PaymentSource("google"), "", response ?: return)
        } catch (e: Exception) {
            MRGSLog.error("MRGSFirebase payments_android_add answer skipped, cause: $e")
            return
        }
        // Any status other than INVALID is tracked, and trackValidatedPurchase then reports only
        // first client validations.
        if (purchase.status != ValidatedPurchase.PaymentStatus.INVALID) {
            // The cast depends on getInstance always building a FirebaseAnalyticsImpl.
            FirebaseAnalyticsKt.trackValidatedPurchase(MRGSFirebaseAnalytics.getInstance() as FirebaseAnalyticsImpl, purchase)
        }
    }

    /**
     * Failed requests send nothing to Firebase.
     */
    override fun uploadFailed(response: MRGSMap?, error: String?, requestInfo: MRGSMap?) {
    }
}
