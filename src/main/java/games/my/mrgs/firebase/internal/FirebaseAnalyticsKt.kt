package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.ValidPurchaseCollector
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Coroutine side of FirebaseAnalyticsImpl; initialize runs once the owner's Firebase instance is set.
 */
class FirebaseAnalyticsKt(private val owner: FirebaseAnalyticsImpl) : CoroutineScope {

    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSFirebase")

    fun initialize() {
        launch {
            CoreDelegates.onPurchaseValidated
                // MRGSFirebaseModule reports Google purchases from their BankCheckReceipt answer.
                .filter { it.paymentSource.source != "google" }
                .collect(ValidPurchaseCollector(FlowCollector { trackValidatedPurchase(owner, it) }))
        }
    }

    companion object {
        /**
         * Only products on their first client validation are reported; price is the local price and
         * paymentAmount the value in USD.
         */
        internal fun trackValidatedPurchase(owner: FirebaseAnalyticsImpl, purchase: ValidatedPurchase) {
            MRGSLog.d("MRGSFirebase validated purchase: ${purchase.originalServerResponse}")
            purchase.products.filter { it.isFirstClientValidation }.forEach { product ->
                owner.trackPurchase(
                    product.productId, product.price, product.currency, product.paymentAmount,
                    product.quantity, product.isFirstPaymentUser, product.isTestPurchase
                )
            }
        }
    }
}
