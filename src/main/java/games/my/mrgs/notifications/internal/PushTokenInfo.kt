package games.my.mrgs.notifications.internal

/**
 * A push token and the provider that issued it ("google" for FCM).
 */
data class PushTokenInfo(val provider: String, val token: String)
