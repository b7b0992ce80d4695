/*
 * Forwards to the wrapped collector only purchases whose status is not INVALID; casting each value
 * to ValidatedPurchase makes any other element type throw.
 */
package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ValidatedPurchase

import kotlinx.coroutines.flow.FlowCollector

class ValidPurchaseCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Fail-fast если изменится тип
        if ((value as ValidatedPurchase).status != ValidatedPurchase.PaymentStatus.INVALID) {
            collector.emit(value)
        }
    }
}
