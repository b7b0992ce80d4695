package games.my.mrgs.internal.store.google

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * A one-method response listener of the library that hands the call's arguments to [onResponse].
 */
internal class ResponseListenerProxy(
    private val onResponse: (Array<out Any?>) -> Unit
) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "ResponseListenerProxy"
        else -> onResponse(args ?: emptyArray())
    }
}
