/*
 * Provides CRM subscriptions for two networks: it resolves a user id, obtains a subscription URL,
 * then either opens that URL (a browser intent or the in-app subscription activity) or hands it
 * back to the caller. The CRM server supplies the URL, except for the email network, where a URL
 * is built locally once attachEmailSupport has supplied settings with a client id. Background work
 * runs in one coroutine scope on Dispatchers.Default, and every public callback is delivered on
 * Dispatchers.Main. When a URL is obtained for a user who is not yet subscribed, a watch is added
 * to a SubscriptionWatcher and run; the watcher reports subscribed networks to the listener on the
 * UI thread.
 */
package games.my.mrgs.authentication.crm.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.MRGSCRMSubscription
import games.my.mrgs.authentication.crm.internal.api.CrmServerApi
import games.my.mrgs.authentication.crm.internal.api.CrmServerApiImpl
import games.my.mrgs.authentication.crm.internal.api.SocialDeepLinkRequest
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.utils.isWebViewAvailable
import games.my.mrgs.authentication.mygames.internal.ui.subscription.MyGamesSubscriptionActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.internal.utils.getDeviceId
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CRM(private val projectId: String) : MRGSCRM() {

    private companion object {
        /**
         * Besides being the error text, toError matches this exact message to pass it through
         * unchanged.
         */
        const val ERROR_USER_ID_REQUIRED = "userId is required."
    }

    /**
     * Stays null until attachEmailSupport runs; while null, buildLocalEmailSubscriptionUrl returns
     * null and email URLs come from the server.
     */
    @Volatile
    private var emailSettings: MRGSMyGamesAuthParams? = null

    /**
     * Invoked on each use so the newest token is read; a token that AuthUtils reports as expired
     * is left out of requests and URLs.
     */
    @Volatile
    private var accessTokenProvider: (() -> MRGSAccessToken?)? = null

    /**
     * Read for the sezam user id in every server call and in the watcher; a user with an empty id
     * counts as no user.
     */
    @Volatile
    internal var currentUserProvider: (() -> MRGSUser?)? = null

    /**
     * Receives the session token generated for an email subscription, once the email flow reaches
     * that step.
     */
    @Volatile
    private var onEmailSessionToken: ((String) -> Unit)? = null

    /**
     * Called when an email subscription should start checking its session, after the URL is handed
     * back or after Continue then close.
     */
    @Volatile
    private var onStartEmailSessionCheck: (() -> Unit)? = null

    /**
     * For a locally built email URL, expiresAt is 0 and subscribed is false; a true subscribed
     * stops startCrmWatch from adding a watch.
     */
    internal class SubscriptionUrlResult(
        val url: String,
        val userId: String,
        val sessionToken: String?,
        val expiresAt: Long,
        val subscribed: Boolean
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; each public method also
     * catches its own exceptions.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSCRM"))

    /**
     * Lazy, so the host is read from the service singleton at first use; the instance must be an
     * MRGServiceImpl for the cast to succeed.
     */
    private val crmApi: CrmServerApi by lazy {
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        CrmServerApiImpl(projectId, host)
    }

    fun restoreAndRunChecking() {
        // The first call also creates the watcher and the API client through their lazy delegates.
        coroutineScope.launch { watcher.restoreAndRun() }
    }

    /**
     * Every provider is a lambda, so the watcher sees later changes to the language, the current
     * user and the listener; a null listener drops the notification.
     */
    private val watcher: SubscriptionWatcher by lazy {
        SubscriptionWatcher(
            crmApi = crmApi,
            langProvider = { MRGSDevice.getInstance().language },
            sezamUserIdProvider = { currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() } },
            onNetworksSubscribed = { subscriptions ->
                listener?.let { l -> ThreadUtils.runOnUiThread { l.onSubscribed(subscriptions) } }
            }
        )
    }

    fun attachEmailSupport(
        settings: MRGSMyGamesAuthParams,
        accessTokenProvider: () -> MRGSAccessToken?,
        currentUserProvider: () -> MRGSUser?,
        onSessionToken: (String) -> Unit,
        onStartSessionCheck: () -> Unit
    ) {
        // Each field is replaced separately; email calls made before this keep the server path and
        // get no session callbacks.
        this.emailSettings = settings
        this.accessTokenProvider = accessTokenProvider
        this.currentUserProvider = currentUserProvider
        this.onEmailSessionToken = onSessionToken
        this.onStartEmailSessionCheck = onStartSessionCheck
    }

    @Volatile
    private var listener: OnSubscribedListener? = null

    override fun setOnSubscribedListener(listener: OnSubscribedListener?) {
        MRGSLog.function()
        // Only read when the watcher reports subscriptions, so it can be swapped or cleared at any
        // time.
        this.listener = listener
    }

    override fun subscribe(activity: Activity, params: SubscribeParams) {
        subscribe(activity, params, null)
    }

    override fun subscribe(activity: Activity, params: SubscribeParams, callback: Consumer<MRGSError?>?) {
        // The URL is fetched off the main thread, then opened on Main; the watch and email session
        // steps wait for openSubscription. A missing user id becomes an error through toError.
        coroutineScope.launch {
            try {
                val result = fetchSubscriptionUrl(params.network, params.userId, params.email)
                withContext(Dispatchers.Main) {
                    openSubscription(activity, params.network, result, callback)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#subscribe failed, cause: ", e)
                withContext(Dispatchers.Main) {
                    callback?.accept(toError(e))
                }
            }
        }
    }

    override fun requestSubscriptionUrl(
        params: SubscriptionUrlParams,
        callback: BiConsumer<String?, MRGSError?>
    ) {
        // Unlike subscribe, the watch and the email session steps start at once, before the
        // callback, since the caller opens the URL itself. For Telegram the two email steps return
        // at once.
        coroutineScope.launch {
            try {
                val network = params.network
                val result = fetchSubscriptionUrl(network, params.userId, params.email)
                startEmailSessionToken(network, result)
                startEmailSessionCheck(network)
                startCrmWatch(network, result)
                withContext(Dispatchers.Main) {
                    callback.accept(result.url, null)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#requestSubscriptionUrl failed, cause: ", e)
                withContext(Dispatchers.Main) {
                    callback.accept(null, toError(e))
                }
            }
        }
    }

    override fun isSubscribed(callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>) {
        isSubscribed(null, callback)
    }

    override fun isSubscribed(userId: String?, callback: BiConsumer<List<MRGSCRMSubscription>, MRGSError?>) {
        // Only entries with subscribedAt above zero are kept: states (TELEGRAM, 0) and
        // (MY_GAMES_EMAIL, 5) yield one Subscription for email. Any failure yields an empty list
        // plus the error.
        coroutineScope.launch {
            try {
                val resolvedId = resolveUserId(userId) ?: throw IllegalStateException(ERROR_USER_ID_REQUIRED)
                val language = MRGSDevice.getInstance().language
                val currentUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }
                val states = crmApi.getSubscriptions(resolvedId, language, currentUserId)
                val result = states
                    .filter { it.subscribedAt > 0 }
                    .map { Subscription(it.network, it.subscribedAt) }

                withContext(Dispatchers.Main) {
                    callback.accept(result, null)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSCRM#isSubscribed failed, cause: ", e)
                withContext(Dispatchers.Main) {
                    callback.accept(emptyList(), toError(e))
                }
            }
        }
    }

    private fun resolveUserId(explicit: String?): String? {
        // A non-empty explicit id wins, otherwise the current MRGSUsers id: explicit "" with
        // current "42" gives "42"; if both are empty the result is null and callers throw
        // ERROR_USER_ID_REQUIRED.
        return explicit?.takeIf { it.isNotEmpty() }
            ?: MRGSUsers.getInstance().currentUserId.takeIf { !it.isNullOrEmpty() }
    }

    private suspend fun fetchSubscriptionUrl(network: MRGSCRMNetwork, userId: String?, email: String?): SubscriptionUrlResult {
        val resolvedId = resolveUserId(userId) ?: throw IllegalStateException(ERROR_USER_ID_REQUIRED)
        val currentUserId = currentUserProvider?.invoke()?.userId?.takeIf { it.isNotEmpty() }

        // Telegram always asks the server. Email makes a fresh session token on every call and
        // builds the URL locally when possible, otherwise sends the server a request with that
        // same token.
        return when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                fetchSocialDeepLink(
                    SocialDeepLinkRequest(
                        network = MRGSCRMNetwork.TELEGRAM,
                        userId = resolvedId,
                        lang = MRGSDevice.getInstance().language,
                        sezamUserId = currentUserId
                    )
                )
            }
            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                val sessionToken = newSessionToken(resolvedId)
                buildLocalEmailSubscriptionUrl(resolvedId, email, sessionToken)?.let { url ->
                    SubscriptionUrlResult(
                        url = url,
                        userId = resolvedId,
                        sessionToken = sessionToken,
                        expiresAt = 0L,
                        subscribed = false
                    )
                } ?: fetchSocialDeepLink(
                    emailSocialDeepLinkRequest(resolvedId, email, sessionToken, currentUserId)
                )
            }
        }
    }

    private fun startCrmWatch(network: MRGSCRMNetwork, result: SubscriptionUrlResult) {
        // Each call that passes this check launches a separate watcher.run coroutine.
        if (result.subscribed) return
        watcher.addWatch(
            network = network,
            userId = result.userId,
            expiresAt = result.expiresAt,
        )
        coroutineScope.launch { watcher.run() }
    }

    private fun startEmailSessionToken(network: MRGSCRMNetwork, result: SubscriptionUrlResult) {
        // Only the email network has a session token; for a server result the token is the one
        // sent in the request.
        if (network != MRGSCRMNetwork.MY_GAMES_EMAIL) return
        result.sessionToken?.let { token -> onEmailSessionToken?.invoke(token) }
    }

    private fun startEmailSessionCheck(network: MRGSCRMNetwork) {
        if (network != MRGSCRMNetwork.MY_GAMES_EMAIL) return
        onStartEmailSessionCheck?.invoke()
    }

    private suspend fun fetchSocialDeepLink(request: SocialDeepLinkRequest): SubscriptionUrlResult {
        // The URL, expiry and subscribed flag come from the server; the user id and session token
        // are taken from the request.
        val result = crmApi.createSocialDeepLink(request)
        return SubscriptionUrlResult(
            url = result.url,
            userId = request.userId,
            sessionToken = request.sessionToken,
            expiresAt = result.expiresAt,
            subscribed = result.subscribed
        )
    }

    private fun emailSocialDeepLinkRequest(
        userId: String,
        email: String?,
        sessionToken: String?,
        currentUserId: String?
    ): SocialDeepLinkRequest {
        val device = MRGSDevice.getInstance()
        val accessToken = accessTokenProvider?.invoke()
        // Arguments are positional: an empty email and an empty settings host become null, an
        // expired access token is left out, and the device language fills two places.
        return SocialDeepLinkRequest(
            MRGSCRMNetwork.MY_GAMES_EMAIL,
            userId,
            device.language,
            email?.takeIf { it.isNotEmpty() },
            accessToken?.takeIf { !AuthUtils.isExpired(it) }?.accessToken,
            device.country,
            device.language,
            "Android",
            sessionToken,
            emailSettings?.host?.takeIf { it.isNotEmpty() },
            currentUserId
        )
    }

    private fun buildLocalEmailSubscriptionUrl(userId: String, email: String?, sessionToken: String): String? {
        // Returning null here makes fetchSubscriptionUrl fall back to the server request.
        val settings = emailSettings ?: return null
        if (settings.clientId.isNullOrEmpty()) return null

        val builder = Uri.parse("https://" + resolveAuthHost(settings)).buildUpon()
            .path("/subscription/")
            .appendQueryParameter("client_id", settings.clientId)
            .appendQueryParameter("ingame_id", userId)
            .appendQueryParameter("lang", emailLocale())
            .appendQueryParameter("country", MRGSDevice.getInstance().country)
            .appendQueryParameter("language", MRGSDevice.getInstance().language)
            .appendQueryParameter("platform", "Android")
            .appendQueryParameter("session_token", sessionToken)

        // The email and the access token are added only when present, so the URL may lack either
        // of them.
        if (!email.isNullOrEmpty()) {
            builder.appendQueryParameter("email", email)
        }

        accessTokenProvider?.invoke()
            ?.takeIf { !AuthUtils.isExpired(it) }
            ?.accessToken
            ?.takeIf { it.isNotEmpty() }
            ?.let { builder.appendQueryParameter("access_token", it) }

        return builder.build().toString()
    }

    // A full URL in the settings is used as is; a bare domain gets the "account." prefix.
    private fun resolveAuthHost(settings: MRGSMyGamesAuthParams): String {
        // For a full URL only its host part is kept, without path or port, and the dev flag is not
        // applied.
        val host = settings.host
        if (!host.isNullOrEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
            return Uri.parse(host).host!!
        }

        val fullHost = host
            ?.takeIf { it.isNotEmpty() }
            ?.let { "account.$it" }
            ?: "account.my.games"

        // Dev rewrites the prefix: "account.example.com" becomes "account.dev-example.com", and
        // the default becomes "account.dev-my.games".
        return if (settings.isDevEnvironment) {
            fullHost.replace("account.", "account.dev-")
        } else {
            fullHost
        }
    }

    private fun emailLocale(): String {
        // "ru" gives "ru_RU", an empty language gives "en_US"; the device language must not be
        // null here.
        val language = MRGSDevice.getInstance().language!!.takeIf { it.isNotEmpty() } ?: "en"
        return if (language == "en") {
            "en_US"
        } else {
            language + "_" + language.uppercase(Locale.getDefault())
        }
    }

    // Token format: "[deviceId-]randomUUID-userId".
    private suspend fun newSessionToken(userId: String): String {
        // Device "d1" and user "42" give "d1-" plus a random UUID plus "-42"; an empty device id
        // drops the first part and its dash.
        val builder = StringBuilder()

        val device = MRGSDevice.getInstance()
        val deviceId = device.getDeviceId()
        if (!deviceId.isNullOrEmpty()) {
            builder.append(deviceId).append("-")
        }

        builder.append(UUID.randomUUID().toString())
            .append("-")
            .append(userId)

        return builder.toString()
    }

    private fun openSubscription(
        activity: Activity,
        network: MRGSCRMNetwork,
        result: SubscriptionUrlResult,
        callback: Consumer<MRGSError?>?
    ) {
        // Telegram opens the URL in a view intent; if startActivity throws, as when nothing can
        // handle it, no watch starts and the error is reported. Email needs a WebView and runs its
        // session steps only after the user presses Continue.
        when (network) {
            MRGSCRMNetwork.TELEGRAM -> {
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.url)))
                    startCrmWatch(network, result)
                    callback?.accept(null)
                } catch (e: Exception) {
                    MRGSLog.error("MRGSCRM couldn't open subscription url, cause: ", e)
                    callback?.accept(AuthErrors.apiError(e.message))
                }
            }
            MRGSCRMNetwork.MY_GAMES_EMAIL -> {
                if (!isWebViewAvailable(activity)) {
                    callback?.accept(AuthErrors.apiError("WebView is not available."))
                    return
                }
                MyGamesSubscriptionActivity.start(activity, result.url, object : MyGamesSubscriptionActivity.OnSubscriptionEvent {
                    // Set per launch, so closing the activity starts the session check only if
                    // Continue was pressed first.
                    var wasContinuePressed = false

                    override fun onContinuePressed() {
                        wasContinuePressed = true
                        startEmailSessionToken(network, result)
                        startCrmWatch(network, result)
                    }

                    // A normal close reports success even when Continue was never pressed.
                    override fun onClosed() {
                        if (wasContinuePressed) {
                            startEmailSessionCheck(network)
                        }
                        callback?.accept(null)
                    }

                    override fun onClosedByUser() {
                        if (wasContinuePressed) {
                            startEmailSessionCheck(network)
                        }
                        callback?.accept(AuthErrors.canceled())
                    }
                })
            }
        }
    }

    internal fun toError(e: Exception): MRGSError {
        return when {
            // Only the missing user id keeps a fixed message; other errors carry the exception
            // message, which may be null.
            e is IllegalStateException && e.message == ERROR_USER_ID_REQUIRED -> {
                AuthErrors.apiError(ERROR_USER_ID_REQUIRED)
            }
            else -> {
                AuthErrors.apiError(e.message)
            }
        }
    }
}
