package games.my.mrgs.internal.bus.data

/**
 * The store a validated purchase came from; [source] is the name reported to attribution.
 */
class PaymentSource(val source: String) {
    override fun toString(): String = source
}
