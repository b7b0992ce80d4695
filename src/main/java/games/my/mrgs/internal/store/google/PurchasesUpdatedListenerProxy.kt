package games.my.mrgs.internal.store.google

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * The PurchasesUpdatedListener that the library requires; this client makes no purchases, so
 * updates are ignored.
 */
internal class PurchasesUpdatedListenerProxy : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "PurchasesUpdatedListenerProxy"
        else -> null
    }
}
