/*
 * Adapts a Play Billing ProductDetails to the shared Product interface. It maps the billing
 * product type string to the ProductType enum and converts the whole details tree into a
 * JSONObject. The public toJson writes the top-level fields, then calls private toJson extensions
 * for each nested offer type, and those call further extensions for their own nested details. Each
 * list goes through the jsonArray helper.
 */
package games.my.mrgs.internal.payautotracker.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import games.my.mrgs.internal.payautotracker.Product
import games.my.mrgs.internal.payautotracker.ProductType
import org.json.JSONArray
import org.json.JSONObject

class GoogleProduct(
    private val product: ProductDetails
) : Product {

    /**
     * Both installment counts are always written with put, so these keys are present whenever
     * installment details exist.
     */
    private fun ProductDetails.InstallmentPlanDetails.toJson() = JSONObject().apply {
        put("installmentPlanCommitmentPaymentsCount", installmentPlanCommitmentPaymentsCount)
        put("subsequentInstallmentPlanCommitmentPaymentsCount", subsequentInstallmentPlanCommitmentPaymentsCount)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.DiscountAmount.toJson() = JSONObject().apply {
        put("discountAmountMicros", discountAmountMicros)
        put("discountAmountCurrencyCode", discountAmountCurrencyCode)
        put("formattedDiscountAmount", formattedDiscountAmount)
    }

    /**
     * Each key is written with putOpt, which skips null values, so a missing amount or percentage
     * leaves its key out rather than writing a JSON null.
     */
    private fun ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo.toJson() = JSONObject().apply {
        putOpt("discountAmount", discountAmount?.toJson())
        putOpt("percentageDiscount", percentageDiscount)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo.toJson() = JSONObject().apply {
        put("maximumQuantity", maximumQuantity)
        put("remainingQuantity", remainingQuantity)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.PreorderDetails.toJson() = JSONObject().apply {
        put("preorderPresaleEndTimeMillis", preorderPresaleEndTimeMillis)
        put("preorderReleaseTimeMillis", preorderReleaseTimeMillis)
    }

    private fun ProductDetails.OneTimePurchaseOfferDetails.RentalDetails.toJson() = JSONObject().apply {
        put("rentalExpirationPeriod", rentalExpirationPeriod)
        put("rentalPeriod", rentalPeriod)
    }

    /**
     * Either end of the window may be null; putOpt then drops that key, so readers must treat a
     * missing start or end as an open bound.
     */
    private fun ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow.toJson() = JSONObject().apply {
        putOpt("startTimeMillis", startTimeMillis)
        putOpt("endTimeMillis", endTimeMillis)
    }

    /**
     * Price fields use put because they are always set. The optional fields use putOpt, so they
     * appear only when non-null. Prices are in micros: a price of 1.99 arrives as
     * priceAmountMicros 1990000.
     */
    private fun ProductDetails.OneTimePurchaseOfferDetails.toJson() = JSONObject().apply {
        put("formattedPrice", formattedPrice)
        put("priceAmountMicros", priceAmountMicros)
        put("priceCurrencyCode", priceCurrencyCode)
        putOpt("offerId", offerId)
        putOpt("purchaseOptionId", purchaseOptionId)
        putOpt("fullPriceMicros", fullPriceMicros)
        // Tags are plain strings, so the identity mapper copies them into the array unchanged.
        putOpt("offerTags", offerTags?.jsonArray { it })
        putOpt("discountDisplayInfo", discountDisplayInfo?.toJson())
        putOpt("limitedQuantityInfo", limitedQuantityInfo?.toJson())
        putOpt("preorderDetails", preorderDetails?.toJson())
        putOpt("rentalDetails", rentalDetails?.toJson())
        putOpt("validTimeWindow", validTimeWindow?.toJson())
    }

    private fun ProductDetails.PricingPhase.toJson() = JSONObject().apply {
        put("formattedPrice", formattedPrice)
        put("priceAmountMicros", priceAmountMicros)
        put("priceCurrencyCode", priceCurrencyCode)
        put("billingPeriod", billingPeriod)
        put("billingCycleCount", billingCycleCount)
        put("recurrenceMode", recurrenceMode)
    }

    private fun ProductDetails.PricingPhases.toJson() = JSONObject().apply {
        // Phases keep their list order, for example a free trial phase followed by the recurring
        // price phase.
        put("pricingPhaseList", pricingPhaseList.jsonArray { it.toJson() })
    }

    private fun ProductDetails.SubscriptionOfferDetails.toJson() = JSONObject().apply {
        put("basePlanId", basePlanId)
        put("pricingPhases", pricingPhases.toJson())
        putOpt("offerId", offerId)
        putOpt("offerTags", offerTags?.jsonArray { it })
        putOpt("installmentPlanDetails", installmentPlanDetails?.toJson())
    }

    private fun ProductDetails.toJson() = JSONObject().apply {
        put("productId", productId)
        put("productType", productType)
        put("title", title)
        put("name", name)
        put("description", description)
        putOpt("oneTimePurchaseOfferDetails"   , oneTimePurchaseOfferDetailsList?.jsonArray { it.toJson() })
        putOpt("subscriptionOfferDetails"   , subscriptionOfferDetails?.jsonArray { it.toJson() })
    }

    /**
     * Maps each element in list order and appends the result. An empty list yields an empty array,
     * not an omitted key. A null mapper result is appended as a null element.
     */
    private fun <T> List<T>.jsonArray(mapper: (T) -> Any?) = JSONArray().also { jsonArray ->
        for (element in this) {
            jsonArray.put(mapper(element))
        }
    }

    /**
     * Compares the billing type string against the two known constants.
     */
    override fun getProductType(): ProductType {
        return when (product.productType) {
            BillingClient.ProductType.INAPP -> ProductType.INAPP
            BillingClient.ProductType.SUBS -> ProductType.SUBS
            else -> {
                // Any other type string throws, so callers get an exception instead of a default
                // type.
                throw IllegalStateException("Unknown product type: ${product.productType}")
            }
        }
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("productId", product.productId)
            put("productType", product.productType)
            put("title", product.title)
            put("name", product.name)
            put("description", product.description)
            // A null offer list omits the key, while an empty list is written as an empty array.
            putOpt("oneTimePurchaseOfferDetails"   , product.oneTimePurchaseOfferDetailsList?.jsonArray { it.toJson() })
            putOpt("subscriptionOfferDetails"   , product.subscriptionOfferDetails?.jsonArray { it.toJson() })
        }
    }
}
