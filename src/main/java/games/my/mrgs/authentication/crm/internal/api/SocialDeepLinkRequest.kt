/*
 * Holds the input for createSocialDeepLink: network type, userId and lang are always sent, each
 * null optional field is omitted, and sessionToken goes out as session_token.
 */
package games.my.mrgs.authentication.crm.internal.api

import games.my.mrgs.authentication.crm.MRGSCRMNetwork

internal data class SocialDeepLinkRequest(
    val network: MRGSCRMNetwork,
    val userId: String,
    val lang: String,
    val email: String? = null,
    val accessToken: String? = null,
    val country: String? = null,
    val language: String? = null,
    val platform: String? = null,
    val sessionToken: String? = null,
    val customHost: String? = null,
    val sezamUserId: String? = null
)
