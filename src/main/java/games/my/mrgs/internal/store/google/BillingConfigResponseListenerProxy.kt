/*
 * Proxy handler for the billing config listener: the first onBillingConfigResponse call reads the
 * result and, by reflection, the config's country code, and passes both to onResponse; later calls
 * are ignored.
 */
package games.my.mrgs.internal.store.google

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A BillingConfigResponseListener that hands the result and the country code of the library's
 * BillingConfig to [onResponse], once.
 */
internal class BillingConfigResponseListenerProxy(
    private val onResponse: (BillingResult, String?) -> Unit
) : InvocationHandler {

    /**
     * Set by the first response; compareAndSet lets only one caller through even if responses
     * race.
     */
    private val isAnswered = AtomicBoolean(false)

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "onBillingConfigResponse" -> {
            if (isAnswered.compareAndSet(false, true)) {
                val config = args?.getOrNull(1)
                // A missing or null second argument gives a null country code; getCountryCode is
                // looked up on the object's runtime class.
                val countryCode = config?.let { it.javaClass.getMethod("getCountryCode").invoke(it) as String? }
                onResponse(BillingResult.from(args?.getOrNull(0)), countryCode)
            }
            null
        }
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "BillingConfigResponseListenerProxy"
        else -> null
    }
}
