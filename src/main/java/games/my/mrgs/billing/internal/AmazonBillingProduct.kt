/*
 * Adapts an Amazon IAP Product to the shared BillingProduct shape by forwarding its fields on each
 * read. Its type is mapped to the SDK's ProductType values, with Amazon's ENTITLED becoming
 * NON_CONSUMABLE.
 */
package games.my.mrgs.billing.internal

import com.amazon.device.iap.model.Product

internal class AmazonBillingProduct(private val originalProduct: Product) : BillingProduct() {

    override val title: String
        get() = originalProduct.title

    override val description: String
        get() = originalProduct.description

    override val price: String
        get() = originalProduct.price

    override val sku: String
        get() = originalProduct.sku

    override val type: String
        get() = when (originalProduct.productType) {
            com.amazon.device.iap.model.ProductType.CONSUMABLE -> ProductType.CONSUMABLE.value()
            com.amazon.device.iap.model.ProductType.ENTITLED -> ProductType.NON_CONSUMABLE.value()
            com.amazon.device.iap.model.ProductType.SUBSCRIPTION -> ProductType.SUBSCRIPTION.value()
        }

    /**
     * The Amazon Product is not read for currency or priceMicros, so both are always empty.
     */
    override val currency: String
        get() = ""

    override val priceMicros: String
        get() = ""

    override fun toString(): String {
        return "MRGSBillingProduct(originalProduct=$originalProduct)"
    }
}
