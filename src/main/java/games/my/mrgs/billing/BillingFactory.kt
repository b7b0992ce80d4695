/*
 * Picks the MRGSBilling implementation for the platform set in params. Any platform not listed
 * gets DefaultBilling. Only ANDROID uses context, and only SAMSUNG uses samsungBillingParams,
 * which may be null.
 */
package games.my.mrgs.billing

import android.content.Context
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.billing.internal.AndroidBilling

object BillingFactory {

    @JvmStatic
    fun createBilling(context: Context, params: MRGServiceParams, samsungBillingParams: MRGSSamsungBillingParams?): MRGSBilling {
        return when (params.platform) {
            MRGSPlatform.ANDROID -> AndroidBilling(context)
            MRGSPlatform.AMAZON -> AmazonStoreBilling.newInstance()
            MRGSPlatform.FACEBOOK_CLOUD -> FacebookCloudBilling.newInstance()
            MRGSPlatform.HUAWEI -> HuaweiBilling.newInstance()
            MRGSPlatform.SAMSUNG -> SamsungBilling.newInstance(samsungBillingParams)
            MRGSPlatform.ONESTORE -> OneStoreBilling.newInstance()
            else -> DefaultBilling.newInstance()
        }
    }
}
