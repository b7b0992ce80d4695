/*
 * Manages MyGames sign-in support: it runs session token checks through a SessionTokenManager on
 * its own coroutine scope, and at construction it registers email-subscription hooks with the CRM
 * wrapper. It also builds a signed query string and opens the MyGames Hub in a browser. Its CRM
 * subscription queries are narrowed to the MY_GAMES_EMAIL network. Credential changes reach the
 * caller only through the onCredentialChanged callback handed to the token manager.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import android.content.Intent
import android.net.Uri
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.MRGSMyGamesAuthParams
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.crm.MRGSCRM
import games.my.mrgs.authentication.crm.MRGSCRMNetwork
import games.my.mrgs.authentication.crm.internal.CRMWrapper
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.authentication.mygames.internal.api.ServerApiImp
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.MRGSURLEncoder
import games.my.mrgs.utils.optional.BiConsumer
import java.util.TreeMap
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class MyGamesKt(projectId: String, private val settings: MRGSMyGamesAuthParams, onCredentialChanged: (credentials: MRGSCredentials?) -> Unit) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later checks can still
     * be launched; Dispatchers.Default keeps the work off the main thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSMyGamesAuth"))
    /**
     * The host is passed as a lambda, so authHost is recomputed from settings each time the
     * manager reads it rather than fixed once here.
     */
    private val sessionTokenManager = SessionTokenManager(
        ServerApiImp(projectId, (MRGService.getInstance() as MRGServiceImpl).host),
        { authHost },
        onCredentialChanged
    )

    /**
     * Access token and current user are read from the MyGamesWrapper singleton inside lambdas, so
     * the CRM gets their values at call time, not at construction.
     */
    init {
        (MRGSCRM.getInstance() as CRMWrapper).attachEmailSupport(
            settings,
            { (MRGSMyGames.getInstance() as MyGamesWrapper).accessToken },
            { (MRGSMyGames.getInstance() as MyGamesWrapper).currentUser },
            { setSessionToken(it) },
            { runSessionTokenChecking() }
        )
    }
    /**
     * launch returns at once; restoring and checking run asynchronously, and the caller gets no
     * completion signal.
     */
    fun restoreAndRunSessionTokenChecking() {
        coroutineScope.launch {
            sessionTokenManager.restoreAndRunSessionTokenChecking()
        }
    }

    fun runSessionTokenChecking() {
        coroutineScope.launch {
            sessionTokenManager.runSessionTokenChecking()
        }
    }

    /**
     * Runs on the caller's thread rather than through coroutineScope.
     */
    fun stopSessionTokenChecking() {
        sessionTokenManager.stopSessionTokenChecking()
    }

    fun setSessionToken(token: String) {
        sessionTokenManager.setSessionToken(token)
    }

    private val authHost: String
        get() {
            val host = settings.host
            if (!host.isNullOrEmpty() && (host.startsWith("http://") || host.startsWith("https://"))) {
                return Uri.parse(host).host!!
            }
            val result = if (!host.isNullOrEmpty()) "account.$host" else "account.my.games"
            return if (settings.isDevEnvironment) {
                result.replace("account.", "account.dev-")
            } else result
        }

    fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        // Reports true when any returned subscription is on MY_GAMES_EMAIL; the error is forwarded
        // unchanged alongside it.
        MRGSCRM.getInstance().isSubscribed { subscriptions, error -> callback.accept(subscriptions.any { item -> item.network == MRGSCRMNetwork.MY_GAMES_EMAIL }, error) }
    }

    fun openHub(page: MRGSMyGamesHubPage?, user: MRGSUser?, accessToken: MRGSAccessToken?, placement: String?) {
        // The sorted map fixes key order, so the query string built later and the hash over it
        // follow the same order, e.g. appId, country, platform, t.
        val params: MutableMap<String, String> = TreeMap<String, String> { first, second -> first.compareTo(second) }
        params["t"] = MRGS.timeUnix().toString()
        params["platform"] = "Android"
        val cookie = System.getProperty("mrgs.mygames.operdev")
        if (!cookie.isNullOrEmpty()) {
            params["cookie"] = MRGSURLEncoder.encodeUTF8(cookie)
        }
        val app = MRGSApplication.getInstance()
        params["appId"] = app.appId
        val version = app.applicationVersion
        if (!version.isNullOrEmpty()) {
            params["appVersion"] = MRGSURLEncoder.encodeUTF8(version)
        }
        val build = app.applicationBuild
        if (!build.isNullOrEmpty()) {
            params["appBuild"] = MRGSURLEncoder.encodeUTF8(build)
        }
        val users = MRGSUsers.getInstance()
        val userId = users.currentUserId
        if (!userId.isNullOrEmpty()) {
            params["userId"] = MRGSURLEncoder.encodeUTF8(userId)
        }
        val nickname = users.nickname
        if (!nickname.isNullOrEmpty()) {
            params["nickname"] = MRGSURLEncoder.encodeUTF8(nickname)
        }
        val device = MRGSDevice.getInstance()
        val country = device.country
        if (!country.isNullOrEmpty()) {
            // Country, language, appsflyerId and storeCountryCode go in without URL encoding,
            // unlike most other values.
            params["country"] = country
        }
        val language = device.language
        if (!language.isNullOrEmpty()) {
            params["language"] = language
        }
        val appsFlyerId = DeviceUtils.getAppsFlyerId()
        if (!appsFlyerId.isNullOrEmpty()) {
            params["appsflyerId"] = appsFlyerId
        }
        if (page != null) {
            var hubPath = ""
            // Page params are sorted, and pairs with an empty key or empty value text are skipped.
            // For example, {b=2, a=1, c=""} becomes "a=1&b=2". Uri.encode then escapes '=' and
            // '&', so the whole path travels as one query value.
            for ((key, value) in page.params.toSortedMap()) {
                if (key.isNotEmpty() && value.toString().isNotEmpty()) {
                    if (hubPath.isNotEmpty()) {
                        hubPath += "&"
                    }
                    hubPath += "$key=$value"
                }
            }
            if (hubPath.isNotEmpty()) {
                params["path"] = Uri.encode(hubPath)
            }
        }
        if (!placement.isNullOrEmpty()) {
            params["placement"] = MRGSURLEncoder.encodeUTF8(placement)
        }
        if (user != null) {
            val mygamesUserId = user.userId
            if (!mygamesUserId.isNullOrEmpty()) {
                params["mygamesUserId"] = MRGSURLEncoder.encodeUTF8(mygamesUserId)
            }
        }
        // The MyGames token is sent only while AuthUtils considers it unexpired; otherwise the key
        // is left out.
        if (accessToken != null && !AuthUtils.isExpired(accessToken)) {
            params["mygamesAccessToken"] = MRGSURLEncoder.encodeUTF8(accessToken.accessToken)
        }
        val storeCountryCode = DeviceUtils.getGPStoreCountryCode()
        if (!storeCountryCode.isNullOrEmpty()) {
            params["storeCountryCode"] = storeCountryCode
        }
        val settingsHost = settings.host
        if (!settingsHost.isNullOrEmpty()) {
            val host = try {
                Uri.parse(settingsHost).host!!
            } catch (e: Exception) {
                settingsHost
            }
            params["host"] = host
        }
        // The URL is assembled inside the OpenUDID callback, and deviceId is added to the sorted
        // map before serializing, so it takes its alphabetical place in the signed data.
        device.getOpenUDID { deviceId ->
            params["deviceId"] = deviceId
            var data = ""
            for ((key, value) in params) {
                if (data.isNotEmpty()) {
                    data += "&"
                }
                data += "$key=$value"
            }
            // Request signature over the sorted query, the server key and the app secret
            val hash = MRGS.md5("$data&${MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT)}&${MRGSApplication.getInstance().appSecret}")
            // The hash is appended after the sorted data and is not itself part of what is hashed.
            val url = (MRGService.getInstance() as MRGServiceImpl).host.getMRGSHost() + "pub/mygamesHub.php?$data&hash=$hash"
            try {
                // Only the part before '?' is logged, so the query values, including any access
                // token, stay out of the log.
                MRGSLog.d("MRGSMyGamesAuth try to open MyGames Hub: ${url.substringBefore('?')}")
                val context = MRGService.getAppContext()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // NEW_TASK is required because the activity is started from the application
                // context, not from an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                // Failures such as no app handling the URL are logged here and not passed back to
                // the caller.
                MRGSLog.error("MRGSMyGamesAuth couldn't open MyGames Hub, cause: ", e)
            }
        }
    }

    /**
     * The email defaults to null. The callback is optional and is invoked with the CRM error only
     * when it is non-null.
     */
    fun subscribe(activity: Activity, email: String? = null, callback: ((MRGSError?) -> Unit)?) {
        val params: MRGSCRM.SubscribeParams = MRGSCRM.SubscribeParams.newBuilder(MRGSCRMNetwork.MY_GAMES_EMAIL)
            .setEmail(email)
            .build()
        MRGSCRM.getInstance().subscribe(activity, params) { error -> if (callback != null) callback(error) }
    }
}
