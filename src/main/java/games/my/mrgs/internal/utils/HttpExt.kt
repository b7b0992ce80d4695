package games.my.mrgs.internal.utils

import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.api.RestClient
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Sends the request and waits for the answer (with the request's retry policy). A non-2xx answer
 * is returned, not thrown; only a transport failure throws.
 */
@Throws(IOException::class)
fun HttpRequest.makeHttpRequest(): HttpResponse = RestClient.Builder().build().newCall(this).execute()

/**
 * The server's error text: "message" (or "error") of a JSON body, else the body itself, else the
 * HTTP reason phrase.
 */
fun HttpResponse.getErrorMessage(): String? {
    val body = body()
    if (body.isNullOrEmpty()) {
        return message()
    }
    return try {
        val json = JSONObject(body)
        val error = json.opt("error")
        when {
            error is JSONObject && error.has("message") -> error.optString("message")
            json.has("message") -> json.optString("message")
            error is String -> error
            else -> body
        }
    } catch (e: JSONException) {
        body
    }
}
