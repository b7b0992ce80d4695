/*
 * Holds the parsed deep-link reply; expiresAt becomes 0 and subscribed false when missing.
 */
package games.my.mrgs.authentication.crm.internal.api

internal data class SocialDeepLink(
    val url: String,
    val expiresAt: Long,
    val subscribed: Boolean
)
