package games.my.mrgs.internal.bus

import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow

/**
 * Core events that modules subscribe to. Each flow replays its latest value, so a module that
 * subscribes late misses nothing; values are dispatched through [CoreDispatcher].
 */
object CoreDelegates {
    internal val consentChanged = newFlow<ConsentStatus>()
    internal val firebasePushTokenChanged = newFlow<String>()
    internal val purchaseValidated = newFlow<ValidatedPurchase>()

    val onConsentChanged: Flow<ConsentStatus> = consentChanged.asSharedFlow()

    val onFirebasePushTokenChanged: Flow<String> = firebasePushTokenChanged.asSharedFlow()

    /** Only purchases that are not INVALID. */
    internal val onPurchaseValidated: Flow<ValidatedPurchase> =
        flow { purchaseValidated.collect(ValidPurchaseCollector(this)) }

    private fun <T> newFlow() = MutableSharedFlow<T>(
        replay = 1,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
}
