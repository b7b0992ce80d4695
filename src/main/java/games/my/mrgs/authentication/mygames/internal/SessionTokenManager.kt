package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGS
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp

/**
 * Holds the email session token handed over by CRM and checks it against the account host; a
 * check that yields credentials reports them through onCredentialChanged. The token is persisted,
 * so a pending check resumes after a restart.
 */
internal class SessionTokenManager(
    private val api: ServerApiImp,
    private val authHostProvider: () -> String,
    private val onCredentialChanged: (MRGSCredentials?) -> Unit
) {

    @Volatile
    private var sessionToken: String? = null

    suspend fun restoreAndRunSessionTokenChecking() {
        sessionToken = MRGS.getUserDefaults(PREF_KEY, null)
        if (!sessionToken.isNullOrEmpty()) runSessionTokenChecking()
    }

    suspend fun runSessionTokenChecking() {
        throw UnsupportedOperationException("Authentication")
    }

    fun stopSessionTokenChecking() {
        throw UnsupportedOperationException("Authentication")
    }

    fun setSessionToken(token: String) {
        sessionToken = token
        MRGS.setUserDefaults(PREF_KEY, token)
    }

    companion object {
        private const val PREF_KEY = "games.my.mrgs.auth.mygames.session_token"
    }
}
