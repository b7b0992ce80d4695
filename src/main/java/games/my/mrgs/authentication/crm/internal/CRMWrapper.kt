/*
 * Forwards every MRGSCRM call to a replaceable base, which starts as CRMFake. Calls made before
 * setup therefore get a "wasn't initialized" error. setBase swaps the target, and every later call
 * goes to the new base. attachEmailSupport and restoreAndRunChecking only act when the base is a
 * CRM and otherwise do nothing. They therefore have an effect only after setBase has installed a
 * CRM.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

internal class CRMWrapper(
    private var base: MRGSCRM = CRMFake()
) : MRGSCRM() {

    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (token: String) -> Unit,
        onStartSessionCheck: () -> Unit
    ) {
        // The property is copied into a local so the is-check can smart cast it to CRM; Kotlin
        // does not smart cast a mutable property, since it could change between the check and the
        // call.
        val base = base
        if (base is CRM) {
            base.attachEmailSupport(
                settings,
                accessTokenProvider,
                currentUserProvider,
                onSessionToken,
                onStartSessionCheck
            )
        }
    }

    override fun isSubscribed(callback: BiConsumer<MutableList<MRGSCRMSubscription>, MRGSError?>) {
        base.isSubscribed(callback)
    }

    override fun isSubscribed(
        userId: String?,
        callback: BiConsumer<MutableList<MRGSCRMSubscription>, MRGSError?>
    ) {
        base.isSubscribed(userId, callback)
    }

    override fun requestSubscriptionUrl(
        params: MRGSCRM.SubscriptionUrlParams,
        callback: BiConsumer<String?, MRGSError?>
    ) {
        base.requestSubscriptionUrl(params, callback)
    }

    /**
     * This is a no-op while the base is still CRMFake or any other non-CRM implementation.
     */
    fun restoreAndRunChecking() {
        val base = base
        if (base is CRM) {
            base.restoreAndRunChecking()
        }
    }

    /**
     * The new base applies to each later call, including the CRM-only methods above.
     */
    fun setBase(base: MRGSCRM) {
        this.base = base
    }

    override fun setOnSubscribedListener(listener: MRGSCRM.OnSubscribedListener?) {
        base.setOnSubscribedListener(listener)
    }

    override fun subscribe(activity: Activity, params: MRGSCRM.SubscribeParams) {
        base.subscribe(activity, params)
    }

    override fun subscribe(
        activity: Activity,
        params: MRGSCRM.SubscribeParams,
        callback: Consumer<MRGSError?>?
    ) {
        base.subscribe(activity, params, callback)
    }
}
