package games.my.mrgs.billing

/**
 * A bank product as loaded from the store; type is a consumable, non-consumable or subscription
 * type value. A product that doesn't hold a value gives null for it.
 */
abstract class MRGSBillingProduct {
    open val sku: String? = null
    open val title: String? = null
    open val description: String? = null
    open val price: String? = null
    open val currency: String? = null
    open val priceMicros: String? = null
    open val type: String? = null
}
