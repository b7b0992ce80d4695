/*
 * Holds the network, user id and email for a subscribe request. The nested Builder takes the
 * required network in its constructor and collects the optional user id and email through chained
 * setters. build copies the builder's current values into fields, so changing the builder
 * afterwards does not alter params already built.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork

internal class SubscribeParamsImpl(builder: Builder) : MRGSCRM.SubscribeParams() {
    private val network: MRGSCRMNetwork = builder.network
    private val userId = builder.userId
    private val email = builder.email

    internal class Builder(
        val network: MRGSCRMNetwork
    ) : MRGSCRM.SubscribeParams.Builder {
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

        override fun build(): SubscribeParamsImpl = SubscribeParamsImpl(this)
    }

    /**
     * The return type is nullable, but the value comes from the builder's non-null network, so it
     * is never null.
     */
    override fun getNetwork(): MRGSCRMNetwork? = network
    override fun getUserId(): String? = userId
    override fun getEmail(): String? = email

    /**
     * The email and user id appear verbatim, so logging this object logs them too.
     */
    override fun toString(): String {
        return "MRGSCRM.SubscribeParams(network=$network, userId=$userId, email=$email)"
    }
}
