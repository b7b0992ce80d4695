/*
 * Immutable record of one subscription, holding its network and subscribedAt value. Being a data
 * class, equality and hashCode compare both fields.
 */
package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription

internal data class Subscription(
    private val network: MRGSCRMNetwork,
    private val subscribedAt: Long
) : MRGSCRMSubscription {
    override fun getNetwork(): MRGSCRMNetwork = network

    override fun getSubscribedAt(): Long = subscribedAt

    /**
     * This overrides the generated data-class toString so that it prints the public interface
     * name.
     */
    override fun toString(): String {
        return "MRGSCRMSubscription(network=$network, subscribedAt=$subscribedAt)"
    }
}
