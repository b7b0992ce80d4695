/*
 * Reflection proxy handler standing in for the billing library's state listener: only
 * onBillingSetupFinished reaches the callback, its first argument converted through
 * BillingResult.from.
 */
package games.my.mrgs.internal.store.google

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * A BillingClientStateListener that hands the setup result to [onSetupFinished].
 */
internal class BillingClientStateListenerProxy(
    private val onSetupFinished: (BillingResult) -> Unit
) : InvocationHandler {

    /**
     * equals holds only for the proxy itself; any other listener call returns null.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "onBillingSetupFinished" -> onSetupFinished(BillingResult.from(args?.get(0)))
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "BillingClientStateListenerProxy"
        else -> null
    }
}
