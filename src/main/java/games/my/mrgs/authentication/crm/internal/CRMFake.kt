/*
 * Stands in for the CRM subscription API when it has not been initialized. Each call logs the
 * function name, reports a "wasn't initialized" API error through its callback if it has one, and
 * then writes a debug message. The short isSubscribed and subscribe overloads forward to the full
 * ones, so both paths give the same result. No state is kept between calls.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

internal class CRMFake: MRGSCRM() {
    private fun printInitializationProblem() {
        MRGSLog.d("MRGSCRM wasn't initialized.")
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>) {
        isSubscribed(null, callback)
    }

    override fun isSubscribed(
        userId: String?,
        callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>
    ) {
        MRGSLog.function()
        // The callback runs before the debug log and gets an empty list, not null, alongside the
        // error.
        callback.accept(emptyList(), AuthErrors.apiError("MRGSCRM wasn't initialized."))
        printInitializationProblem()
    }

    override fun requestSubscriptionUrl(
        params: MRGSCRM.SubscriptionUrlParams,
        callback: BiConsumer<String?, MRGSError?>
    ) {
        MRGSLog.function()
        callback.accept(null, AuthErrors.apiError("MRGSCRM wasn't initialized."))
        printInitializationProblem()
    }

    /**
     * The listener is neither stored nor called, so it never fires.
     */
    override fun setOnSubscribedListener(listener: MRGSCRM.OnSubscribedListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, params: MRGSCRM.SubscribeParams) {
        subscribe(activity, params, null)
    }

    override fun subscribe(
        activity: Activity,
        params: MRGSCRM.SubscribeParams,
        callback: Consumer<MRGSError?>?
    ) {
        MRGSLog.function()
        // When the callback is null, the error is dropped and only the log records the problem.
        callback?.accept(AuthErrors.apiError("MRGSCRM wasn't initialized."))
        printInitializationProblem()
    }
}
