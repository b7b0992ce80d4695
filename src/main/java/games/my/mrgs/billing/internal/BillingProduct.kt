package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

/**
 * A store product; type is a ProductType value.
 */
abstract class BillingProduct : MRGSBillingProduct() {

    abstract val title: String

    abstract val description: String

    abstract val price: String

    abstract val sku: String

    abstract val type: String

    abstract val currency: String

    abstract val priceMicros: String
}
