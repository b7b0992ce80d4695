package games.my.mrgs.authentication.crm.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks native subscription-activation watches.
 *
 * Polls CRM for the subscriptions of every watched user and calls [onNetworksSubscribed]
 * the first time a watched network is seen with an active subscription.
 *
 * Watches persist across process death so an in-flight subscribe is still confirmed after
 * a restart.
 */
internal class SubscriptionWatcher(
    private val crmApi: CrmServerApi,
    private val langProvider: () -> String,
    private val sezamUserIdProvider: () -> String?,
    /** Called with the networks newly observed as subscribed. */
    private val onNetworksSubscribed: (List<MRGSCRMSubscription>) -> Unit,
) {

    /**
     * A pending watch for one network of one user, expiring after [Watch.timestamp] + 24h
     * or at [Watch.expiresAt] when that is set.
     */
    class Watch(
        val network: MRGSCRMNetwork,
        val userId: String,
        val timestamp: Int,
        val expiresAt: Long,
        @Volatile var crmNotified: Boolean,
    ) {
        /**
         * Times are Unix seconds. Both limits apply, whichever comes first. With timestamp 1000
         * and expiresAt 0, the watch expires once now exceeds 87400. An expiresAt of 0 means no
         * explicit deadline.
         */
        fun isExpired(now: Int): Boolean {
            if (now - timestamp > 86400) return true
            return expiresAt > 0L && now >= expiresAt
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("network", network.name)
            put("userId", userId)
            put("timestamp", timestamp)
            put("expiresAt", expiresAt)
            put("crmNotified", crmNotified)
        }

        companion object {
            /**
             * An unknown network name makes valueOf throw. restoreAndRun then skips only that
             * entry. A missing userId becomes empty, and such a watch is never polled, so it can
             * only expire.
             */
            fun fromJson(json: JSONObject): Watch = Watch(
                network = MRGSCRMNetwork.valueOf(json.getString("network")),
                userId = json.optString("userId"),
                timestamp = json.getInt("timestamp"),
                expiresAt = json.optLong("expiresAt", 0L),
                crmNotified = json.optBoolean("crmNotified", false),
            )
        }
    }

    @Volatile
    private var runningJob: Job? = null

    private val watches = CopyOnWriteArrayList<Watch>()

    /**
     * Replaces any watch for [network] and [userId] with a new one starting now and persists the queue.
     */
    fun addWatch(network: MRGSCRMNetwork, userId: String, expiresAt: Long = 0L) {
        // Keeps at most one watch per network and user. Re-adding restarts its 24h window and
        // clears crmNotified.
        watches.removeAll { it.network == network && it.userId == userId }
        watches.add(
            Watch(
                network = network,
                userId = userId,
                timestamp = MRGS.timeUnix(),
                expiresAt = expiresAt,
                crmNotified = false,
            )
        )
        persist()
    }

    /**
     * Restores watches persisted by a prior process and re-arms polling. No-op if the stored
     * queue is empty.
     */
    suspend fun restoreAndRun() {
        try {
            // If the stored text fails to parse, the outer catch fires before clear(), so
            // in-memory watches are kept.
            val raw = MRGS.getUserDefaults(PREF_KEY, null)
            if (!raw.isNullOrEmpty()) {
                val array = JSONArray(raw)
                watches.clear()
                for (i in 0 until array.length()) {
                    try {
                        val obj = array.getJSONObject(i)
                        watches.add(Watch.fromJson(obj))
                    } catch (e: Exception) {
                        MRGSLog.error("MRGSCRM couldn't parse subscription watch, cause: ", e)
                    }
                }
            }
            if (watches.isNotEmpty()) run()
        } catch (e: Exception) {
            MRGSLog.error("MRGSCRM couldn't restore subscription watches, cause: ", e)
        }
    }

    /**
     * Polls until every watch is confirmed or expired. Drops watches once they've been
     * confirmed (`crmNotified`) or expired; sleeps with exponential backoff (capped at 1h)
     * between passes; stops on cancellation.
     */
    suspend fun run() {
        // Cancels any earlier loop so that only one polls at a time.
        stop()
        if (watches.isEmpty()) return
        // run() suspends until the polling job ends.
        coroutineScope {
            runningJob = launch {
                var delaySeconds = 5L
                while (isActive && watches.isNotEmpty()) {
                    val now = MRGS.timeUnix()
                    // This also drops watches flagged during a pass that threw partway through.
                    watches.removeAll { it.isExpired(now) || it.crmNotified }
                    persist()
                    if (watches.isEmpty()) return@launch

                    delay(TimeUnit.SECONDS.toMillis(delaySeconds))
                    try {
                        pollSubscriptions()
                        // Persisting right after flagging keeps a restart from reporting the same
                        // network again.
                        watches.removeAll { it.crmNotified }
                        persist()
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSCRM#run failed, cause: ${e.message}")
                        // Cancellation ends the loop. Any other failure is retried after a longer
                        // wait.
                        if (e is CancellationException) return@launch
                    }
                    // Waits go 5, 10, 20 and so on up to 2560 seconds, then stay at 3600.
                    delaySeconds = (delaySeconds * 2).coerceAtMost(3600L)
                }
            }
        }
    }

    fun stop() {
        // Reads the volatile field once, so the check and the cancel act on the same job.
        val job = runningJob
        if (job != null && job.isActive) {
            job.cancel()
        }
        runningJob = null
    }

    /**
     * One pass: fetches the subscriptions of every watched user and fires [onNetworksSubscribed]
     * for the watched networks that are now active. Does NOT remove/persist watches
     * (that's the caller's job in [run]).
     */
    private suspend fun pollSubscriptions() {
        val lang = langProvider()
        val sezamUserId = sezamUserIdProvider()
        // A failed request for one user throws out of the loop and skips the remaining users this
        // pass.
        val userIds = watches.map { it.userId }.filter { it.isNotEmpty() }.distinct()
        for (userId in userIds) {
            val states = crmApi.getSubscriptions(userId, lang, sezamUserId)
            val subscribed = ArrayList<MRGSCRMSubscription>()
            for (watch in watches.filter { it.userId == userId }) {
                val state = states.firstOrNull { it.network == watch.network }
                // The crmNotified check fires the callback at most once per watch.
                if (!watch.crmNotified && state != null && state.subscribedAt > 0L) {
                    watch.crmNotified = true
                    subscribed.add(Subscription(watch.network, state.subscribedAt))
                }
            }
            if (subscribed.isNotEmpty()) onNetworksSubscribed(subscribed)
        }
    }

    private fun persist() {
        if (watches.isEmpty()) {
            // Clears the key so a later restore finds nothing to rebuild.
            MRGS.setUserDefaults(PREF_KEY, null)
            return
        }
        val array = JSONArray()
        watches.forEach { array.put(it.toJson()) }
        MRGS.setUserDefaults(PREF_KEY, array.toString())
    }

    companion object {
        private const val PREF_KEY = "games.my.mrgs.auth.crm.subscription_watches"
    }
}
