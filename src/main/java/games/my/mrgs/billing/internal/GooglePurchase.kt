package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

/**
 * A Play purchase with the developer payload given when it was bought.
 */
internal class GooglePurchase(val purchase: Purchase, private val developerPayload: String?) : StoreReceipt {

    override fun getTransactionId(): String = purchase.orderId ?: purchase.purchaseToken

    override fun getProductId(): String = purchase.products.first()

    override fun getDeveloperPayload(): String? = developerPayload
}
