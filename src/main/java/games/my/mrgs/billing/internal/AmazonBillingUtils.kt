/*
 * Provides helpers for the Amazon store. Two extensions turn a PurchaseResponse status into a
 * numeric code and a short message. notifyActivityVisible passes the activity to whichever Amazon
 * helper class is present on the classpath, calling it through reflection so the code still runs
 * when neither class exists.
 */
@file:JvmName("AmazonBillingUtils")
package games.my.mrgs.billing.internal

import android.app.Activity
import android.util.Log
import com.amazon.device.iap.model.PurchaseResponse
import games.my.mrgs.internal.MRGSReflection

/**
 * The code is the enum's ordinal, so it depends on the order in which the Amazon enum declares its
 * constants.
 */
fun PurchaseResponse.getRequestStatusCode(): Int {
    return requestStatus.ordinal
}

fun PurchaseResponse.getRequestStatusMessage(): String {
    // Statuses not named here map to "Unknown".
    return when (requestStatus) {
        PurchaseResponse.RequestStatus.SUCCESSFUL -> "OK"
        PurchaseResponse.RequestStatus.FAILED -> "Failed"
        PurchaseResponse.RequestStatus.INVALID_SKU -> "Invalid sku"
        PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> "Already purchased."
        PurchaseResponse.RequestStatus.NOT_SUPPORTED -> "Not supported."
        else -> "Unknown"
    }
}

internal fun notifyActivityVisible(activity: Activity) {
    // Tries the known Amazon helper classes in turn via reflection; the first one found is used.
    var notifiedActivityVisible = false
    // Each attempt has its own try, so an exception in the first still lets the second class be
    // tried.
    try {
        if (MRGSReflection.isClassExists("com.amazon.android.CrossPlatformPluginUtils")) {
            MRGSReflection.invokeStaticMethodWithResult(
                "com.amazon.android.CrossPlatformPluginUtils",
                "notifyActivityVisible",
                arrayOf<Class<*>>(Activity::class.java),
                activity)
            // Set only after the call returns. A call that throws leaves the flag false, and the
            // fallback runs.
            notifiedActivityVisible = true
        }
    } catch (error: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.android.CrossPlatformPluginUtils", error)
    }

    try {
        // Skipped once the first helper has been called.
        if (!notifiedActivityVisible && MRGSReflection.isClassExists("com.amazon.a.d")) {
            MRGSReflection.invokeStaticMethodWithResult(
                "com.amazon.a.d",
                "a",
                arrayOf<Class<*>>(Activity::class.java),
                activity)
            notifiedActivityVisible = true
        }
    } catch (error: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.a.d", error)
    }

    if (!notifiedActivityVisible) {
        Log.w("MRGSAmazonBilling", "NotifyActivityVisible was skipped.")
    }
}
