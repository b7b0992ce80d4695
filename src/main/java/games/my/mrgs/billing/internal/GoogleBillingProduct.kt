package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.ProductType as PayProductType
import games.my.mrgs.internal.payautotracker.google.GoogleProduct

/**
 * A Play product; [requestedType] is the ProductType value the game asked for it with, since Play
 * doesn't tell consumables from other one-time products.
 */
internal class GoogleBillingProduct(val details: ProductDetails, requestedType: String?) : BillingProduct() {

    private val product = GoogleProduct(details)
    private val oneTimeOffer = details.oneTimePurchaseOfferDetails
    private val firstPhase = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()

    /** The offer a subscription is bought with. */
    val offerToken: String? = details.subscriptionOfferDetails?.firstOrNull()?.offerToken

    override val title: String = details.title

    override val description: String = details.description

    override val price: String = oneTimeOffer?.formattedPrice ?: firstPhase?.formattedPrice ?: ""

    override val sku: String = details.productId

    override val type: String = requestedType
        ?: if (product.getProductType() == PayProductType.SUBS) ProductType.SUBSCRIPTION.value() else ProductType.CONSUMABLE.value()

    override val currency: String = oneTimeOffer?.priceCurrencyCode ?: firstPhase?.priceCurrencyCode ?: ""

    override val priceMicros: String = (oneTimeOffer?.priceAmountMicros ?: firstPhase?.priceAmountMicros)?.toString() ?: ""

    /**
     * The product as the analytics readers of GOOGLE_ITEM take it: its details with the flat
     * price fields.
     */
    fun itemJson(): String = product.toJson()
        .put("type", details.productType)
        .put("price_amount_micros", priceMicros)
        .put("price_currency_code", currency)
        .toString()

    override fun toString(): String = "MRGSBillingProduct(originalProduct=$details)"
}
