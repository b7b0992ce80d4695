package games.my.mrgs.notifications.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.MRGService

/**
 * Keeps a push token that arrived while the SDK was not active, in preferences, so it outlives the
 * service process. Without an app context nothing is read or stored.
 */
internal object NotificationTokenStore {

    private const val PREFS_FILE_NAME = "mrgs.notifications.push_token"
    private const val KEY_PROVIDER = "provider"
    private const val KEY_TOKEN = "token"

    private fun preferences(): SharedPreferences? =
        MRGService.getAppContext()?.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    fun getPushToken(): PushTokenInfo? {
        val prefs = preferences() ?: return null
        val provider = prefs.getString(KEY_PROVIDER, null) ?: return null
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        return PushTokenInfo(provider, token)
    }

    fun savePushToken(token: PushTokenInfo) {
        preferences()?.edit()
            ?.putString(KEY_PROVIDER, token.provider)
            ?.putString(KEY_TOKEN, token.token)
            ?.apply()
    }

    fun clearPushToken() {
        preferences()?.edit()?.clear()?.apply()
    }
}
