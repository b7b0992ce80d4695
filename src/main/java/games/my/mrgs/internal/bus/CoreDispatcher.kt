package games.my.mrgs.internal.bus

/**
 * Publishes core events into [CoreDelegates].
 */
object CoreDispatcher {

    fun dispatchFirebasePushToken(token: String) {
        CoreDelegates.firebasePushTokenChanged.tryEmit(token)
    }
}
