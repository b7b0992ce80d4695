/*
 * Abstract product restating every MRGSBillingProduct field as abstract, so each store supplies
 * them itself; type holds a ProductType code.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

/**
 * A store product; type is a ProductType value.
 */
abstract class BillingProduct : MRGSBillingProduct() {

    abstract override val title: String

    abstract override val description: String

    abstract override val price: String

    abstract override val sku: String

    abstract override val type: String

    abstract override val currency: String

    abstract override val priceMicros: String
}
