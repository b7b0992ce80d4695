/*
 * Reads the MyGames session state of one project from the server. getSessionCredentials sends a
 * GET request on the IO dispatcher and turns the JSON answer into a Credentials holding an
 * AuthToken and an AuthUser, all under the provider id "mygames". SessionTokenManager polls it
 * until it returns credentials.
 */
package games.my.mrgs.authentication.mygames.internal.api

import android.net.Uri
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import games.my.mrgs.internal.utils.getErrorMessage
import games.my.mrgs.internal.utils.makeHttpRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Calls the MyGames endpoints of the given project on the SDK's host.
 */
internal class ServerApiImp(
    private val projectId: String,
    private val host: MRGSHost
) {

    /**
     * The MyGames credentials bound to the email session token on the account host, or null while
     * the user has not signed in there yet.
     */
    suspend fun getSessionCredentials(sessionToken: String, authHost: String): MRGSCredentials? =
        withContext(Dispatchers.IO) {
        // The Uri builder encodes the token and the auth host as query parameters, so characters
        // such as & or = in them cannot break the URL.
        val url = Uri.parse(host.makeEndpoint(projectId, "/mygames/session/")).buildUpon()
            .appendQueryParameter("session_token", sessionToken)
            .appendQueryParameter("host", authHost)
            .build().toString()

        val response = HttpRequest.Builder().url(url).get().build().makeHttpRequest()
        // A failed response is thrown with its code rather than returned as null, so callers can
        // tell a server error from a session that has not signed in yet.
        if (!response.isSuccessful()) {
            throw MRGSHttpException(response.code(), response.getErrorMessage())
        }

        // A missing body throws NullPointerException, and a missing or non-object "response"
        // member throws JSONException.
        val data = JSONObject(response.body()!!).getJSONObject("response")
        val accessToken = data.optString("accessToken")
        // An empty or missing accessToken yields null, which makes SessionTokenManager wait and
        // ask again.
        if (accessToken.isEmpty()) return@withContext null

        val userId = data.optString("userId")
        // optLong gives 0 when expiresAt is missing, and AuthUtils.isExpired treats 0 as never
        // expiring.
        Credentials(SOCIAL_ID).apply {
            this.accessToken = AuthToken.builder(SOCIAL_ID)
                .withAccessToken(accessToken)
                .withExpirationDate(data.optLong("expiresAt"))
                .build()
            this.user = AuthUser.builder(userId, SOCIAL_ID)
                .withFirstName(data.optString("firstName"))
                .withLastName(data.optString("lastName"))
                .withAvatarUrl(data.optString("avatarUrl"))
                .build()
            // The same userId goes on the user and on the credentials, so both getUserId calls
            // agree.
            this.userId = userId
        }
    }

    private companion object {
        const val SOCIAL_ID = "mygames"
    }
}
