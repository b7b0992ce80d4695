/*
 * Holds a payment event made of the purchased products, the receipt and optional identifiers
 * copied from a Builder when the event is constructed. The public constructor creates a fresh
 * Builder, lets a caller's lambda fill it, and passes it to the private constructor. Fields the
 * lambda leaves unset stay null, and none can change afterwards.
 */
package games.my.mrgs.internal.payautotracker

/**
 * Payment event
 */
class InAppPurchaseEvent private constructor(val products: List<Product>, val receipt: Receipt, builder: Builder) {

    val appsflyerId: String? = builder.appsflyerId
    val userId: String? = builder.userId
    val deviceId: String? = builder.deviceId
    val idfa: String? = builder.idfa
    val idfv: String? = builder.idfv
    val localeCountryCode: String? = builder.localeCountryCode
    val installerSource: String? = builder.installerSource

    /**
     * [InAppPurchaseEvent] builder
     */
    class Builder {
        var appsflyerId: String? = null
        var userId: String? = null
        var deviceId: String? = null
        var idfa: String? = null
        var idfv: String? = null
        var localeCountryCode: String? = null
        var installerSource: String? = null
    }

    /**
     * With the default empty lambda every identifier is null; InAppPurchaseEvent(products,
     * receipt) { it.userId = "u1" } sets userId alone.
     */
    constructor(products: List<Product>, receipt: Receipt, block: (Builder) -> Unit = {}) : this(products, receipt, Builder().apply(block))
}
