package games.my.mrgs.firebase.internal

/**
 * Coroutine side of FirebaseAnalyticsImpl; initialize runs once the owner's Firebase instance is set.
 */
class FirebaseAnalyticsKt(private val owner: FirebaseAnalyticsImpl) {

    fun initialize() {
        throw UnsupportedOperationException("Firebase module")
    }
}
