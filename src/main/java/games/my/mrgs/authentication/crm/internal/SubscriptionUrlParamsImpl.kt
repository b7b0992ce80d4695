/*
 * Carries the network, user id and email used to request a subscription URL. The Builder requires
 * the network when it is constructed and leaves the user id and email null unless their setters
 * are called. build snapshots those values into an immutable params object.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork

internal class SubscriptionUrlParamsImpl(builder: Builder) : MRGSCRM.SubscriptionUrlParams() {
    private val network: MRGSCRMNetwork = builder.network
    private val userId = builder.userId
    private val email = builder.email

    internal class Builder(
        val network: MRGSCRMNetwork
    ) : MRGSCRM.SubscriptionUrlParams.Builder {
        var userId: String? = null
        var email: String? = null
        override fun setUserId(userId: String?): Builder {
            this.userId = userId
            return this
        }

        override fun setEmail(email: String?): Builder {
            this.email = email
            return this
        }

        override fun build(): SubscriptionUrlParamsImpl = SubscriptionUrlParamsImpl(this)
    }

    /**
     * This getter declares a non-null return type, whereas SubscribeParamsImpl's getNetwork is
     * nullable.
     */
    override fun getNetwork(): MRGSCRMNetwork = network
    override fun getUserId(): String? = userId
    override fun getEmail(): String? = email

    /**
     * The email and user id are printed as given, so any log of this object includes them.
     */
    override fun toString(): String {
        return "MRGSCRM.SubscriptionUrlParams(network=$network, userId=$userId, email=$email)"
    }
}
