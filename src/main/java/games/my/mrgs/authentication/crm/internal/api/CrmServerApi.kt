/*
 * Suspending calls to the CRM server that create a social deep link and list a user's
 * subscriptions.
 */
package games.my.mrgs.authentication.crm.internal.api

/**
 * The CRM server's subscription endpoints.
 */
internal interface CrmServerApi {
    suspend fun createSocialDeepLink(request: SocialDeepLinkRequest): SocialDeepLink

    suspend fun getSubscriptions(userId: String, lang: String, sezamUserId: String?): List<NetworkSubscription>
}
