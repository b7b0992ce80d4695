/*
 * Holds one parsed subscription entry; subscribedAt is 0 when the server omits it.
 */
package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

internal data class NetworkSubscription(
    val network: MRGSCRMNetwork,
    val subscribedAt: Long
)
