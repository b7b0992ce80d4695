/*
 * Publishes push tokens, consent results and validated purchases into the matching CoreDelegates
 * flows, where subscribers read them.
 */
package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase

/**
 * Publishes core events into [CoreDelegates].
 */
object CoreDispatcher {

    fun dispatchFirebasePushToken(token: String) {
        // tryEmit does not suspend. With the flows' drop-oldest buffer it always succeeds, and it
        // drops the oldest unread value when the buffer is full.
        CoreDelegates.firebasePushTokenChanged.tryEmit(token)
    }

    fun dispatchConsentStatus(status: ConsentStatus) {
        CoreDelegates.consentChanged.tryEmit(status)
    }

    internal fun dispatchValidatedPurchase(purchase: ValidatedPurchase) {
        CoreDelegates.purchaseValidated.tryEmit(purchase)
    }
}
