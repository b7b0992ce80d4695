package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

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

    @Volatile
    private var runningJob: Job? = null

    suspend fun restoreAndRunSessionTokenChecking() {
        sessionToken = MRGS.getUserDefaults(PREF_KEY, null)
        if (!sessionToken.isNullOrEmpty()) runSessionTokenChecking()
    }

    /**
     * Asks at once, then after 5, 10, 20 ... seconds, until the session has credentials or the
     * waits pass one hour. The token stays stored, so a restart restores the same credentials.
     */
    suspend fun runSessionTokenChecking() {
        stopSessionTokenChecking()
        coroutineScope {
            runningJob = launch {
                var delaySeconds = 5L
                while (isActive) {
                    val token = sessionToken?.takeIf { it.isNotEmpty() } ?: return@launch
                    try {
                        val credentials = api.getSessionCredentials(token, authHostProvider())
                        if (credentials != null) {
                            onCredentialChanged(credentials)
                            return@launch
                        }
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSMyGamesAuth session check failed, cause: ${e.message}")
                        if (e is CancellationException) return@launch
                    }
                    if (delaySeconds > 3600L) return@launch
                    delay(TimeUnit.SECONDS.toMillis(delaySeconds))
                    delaySeconds *= 2
                }
            }
        }
    }

    fun stopSessionTokenChecking() {
        val job = runningJob
        if (job != null && job.isActive) {
            job.cancel()
        }
        runningJob = null
    }

    fun setSessionToken(token: String) {
        sessionToken = token
        MRGS.setUserDefaults(PREF_KEY, token)
    }

    companion object {
        private const val PREF_KEY = "games.my.mrgs.auth.mygames.session_token"
    }
}
