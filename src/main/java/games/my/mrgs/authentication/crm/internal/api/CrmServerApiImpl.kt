/*
 * Talks to two server endpoints for one project: a POST that creates a social deep link, and a GET
 * that lists a user's network subscriptions. Both calls switch to the IO dispatcher and build
 * their URL with host.makeEndpoint and projectId. A non-success status throws MRGSHttpException
 * with the status code, and the JSON body's "response" field is parsed into this package's data
 * classes. Only the deep-link request has a retry policy attached.
 */
package games.my.mrgs.authentication.crm.internal.api

import android.net.Uri
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.api.retry
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class CrmServerApiImpl(
    private val projectId: String,
    private val host: MRGSHost
) : CrmServerApi {

    override suspend fun createSocialDeepLink(request: SocialDeepLinkRequest): SocialDeepLink =
        withContext(Dispatchers.IO) {
        val endpoint = host.makeEndpoint(projectId, "/subscriptions/social/deepLink/")

        val body = JSONObject().apply {
            put("type", request.network.type)
            put("userId", request.userId)
            put("lang", request.lang)
            // putOpt skips null values, so an optional request field left null is left out of the
            // body rather than sent as JSON null.
            putOpt("email", request.email)
            putOpt("accessToken", request.accessToken)
            putOpt("country", request.country)
            putOpt("language", request.language)
            putOpt("platform", request.platform)
            putOpt("session_token", request.sessionToken)
            putOpt("customHost", request.customHost)
            putOpt("sezamUserId", request.sezamUserId)
        }

        val httpRequest = HttpRequest.Builder()
            .url(endpoint)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString()))
            .retry { retryOnServerErrors() }
            .build()

        val response = httpRequest.makeHttpRequest()

        // The exception goes to the suspending caller; nothing here catches it.
        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code(), response.getErrorMessage())
        }

        // A successful response with no body fails on the !! here, and a body that is not JSON
        // throws JSONException.
        val json = JSONObject(response.body()!!)
        // getJSONObject and getString throw if their keys are missing, while optLong and
        // optBoolean fall back to 0 and false.
        val data = json.getJSONObject("response")

        SocialDeepLink(
            url = data.getString("url"),
            expiresAt = data.optLong("expiresAt"),
            subscribed = data.optBoolean("subscribed")
        )
    }

    override suspend fun getSubscriptions(
        userId: String,
        lang: String,
        sezamUserId: String?
    ): List<NetworkSubscription> = withContext(Dispatchers.IO) {
        val endpoint = host.makeEndpoint(projectId, "/v2/subscriptions/get/")
        val url = Uri.parse(endpoint).buildUpon().apply {
            appendQueryParameter("userId", userId)
            appendQueryParameter("lang", lang)
            // A null or empty sezamUserId leaves the parameter out, so userId "u1", lang "en" and
            // a null sezamUserId yield only ?userId=u1&lang=en.
            if (!sezamUserId.isNullOrEmpty()) appendQueryParameter("sezamUserId", sezamUserId)
        }.build().toString()

        val httpRequest = HttpRequest.Builder()
            .url(url)
            .get()
            .build()

        val response = httpRequest.makeHttpRequest()

        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code(), response.getErrorMessage())
        }

        val json = JSONObject(response.body()!!)
        // If "response" is missing or is not an array, this throws instead of returning an empty
        // list.
        val array = json.getJSONArray("response")
        buildList {
            for (i in 0 until array.length()) {
                // Array elements that are not JSON objects are skipped.
                val source = array.optJSONObject(i) ?: continue
                val type = source.optString("type")
                // Entries with an unknown network type are skipped
                add(
                    NetworkSubscription(
                        network = MRGSCRMNetwork.entries.find { it.type == type } ?: continue,
                        subscribedAt = source.optLong("subscribedAt")
                    )
                )
            }
        }
    }
}
