/*
 * Implements the Google sign-in contract on top of the Play services authorization client, asking
 * only for the profile scope. Each login or status check builds the same authorization request
 * against an Activity. A returned access token is wrapped into currentToken, and a pending intent
 * is handed to AuthorizationClientActivity so the user can consent. Once a token exists,
 * handleResultWithToken fetches the userinfo endpoint through getUser on an IO coroutine guarded
 * by the mutex, pushes user and token to MRGSSocial and reports success on the UI thread.
 * currentToken and currentUser are the shared state, and logout clears both.
 */
package games.my.mrgs.authentication.google.signin.internal.client

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.Scopes
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSSocial
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAchievements
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAuthenticationError
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLeaderBoards
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.internal.AuthToken
import games.my.mrgs.authentication.internal.AuthUser
import games.my.mrgs.authentication.internal.AuthUtils
import games.my.mrgs.authentication.internal.Credentials
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.OnResultCallback
import games.my.mrgs.utils.optional.BiConsumer

import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * One instance keeps the last token and user between calls, and every result is delivered through
 * a callback rather than returned.
 */
internal class GoogleAuthorizationClientImpl : MRGSGoogleSignIn() {

    /**
     * Taken only inside getUser, so overlapping profile fetches run one after another and each
     * finishes its currentUser write and callback before the next one starts.
     */
    private val mutex = Mutex()

    /**
     * Set from any authorization result that carries a token. getUser reads it to build the
     * userinfo URL, and isLoggedInBlock reads it as a fast path. Only logout clears it.
     */
    private var currentToken: MRGSAccessToken? = null
    private var currentUser: MRGSUser? = null

    /**
     * Returns the bitmap of a BitmapDrawable as is. Any other drawable is rasterized onto a new
     * ARGB_8888 bitmap of its intrinsic size.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }

        // Drawables without an intrinsic size, such as a ColorDrawable reporting -1 x -1, get a
        // fixed 120 x 120 canvas, because createBitmap rejects non-positive dimensions.
        val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)
        } else {
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        }

        Canvas(bitmap).run {
            // Bounds must match the bitmap, because a drawable's default bounds are empty and it
            // would draw nothing.
            drawable.setBounds(0, 0, width, height)
            drawable.draw(this)
        }

        return bitmap
    }

    /**
     * Only the profile scope is requested, whatever scopes callers pass to login. The result
     * either already carries an access token, when consent was granted before, or a pending intent
     * that must be launched for the user to consent.
     */
    private fun getAuthorizationResultTask(activity: Activity): Task<AuthorizationResult> {
        val authorizationRequest = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(Scopes.PROFILE)))
            .build()

        return Identity.getAuthorizationClient(activity).authorize(authorizationRequest)
    }

    /**
     * Makes a blocking GET to the userinfo endpoint with the current token and parses the reply
     * into an AuthUser keyed by socialId. Any failure, whether a non-2xx status, an empty body or
     * a JSON error, lands in the catch and is reported as an API error on the main thread.
     */
    private suspend fun getUser(callback: MRGSAuthentication.UserCallback) {
        try {
            mutex.withLock {
                // The 5 s read timeout limits how long the mutex stays held once the connection is
                // up.
                val client = RestClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()

                val url = String.format(
                    "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=%s",
                    currentToken?.accessToken
                )
                val request = HttpRequest.Builder()
                    .url(url)
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    throw IOException("Can't get user profile,response.code:${response.code()} - ${response.message()}")
                }

                val body = response.body()
                if (body.isNullOrEmpty()) {
                    throw IOException("User data profile is empty")
                }

                // optString yields an empty string for a missing field, so a profile without, for
                // example, family_name still builds a user.
                val info = JSONObject(body).run {
                    AuthUser
                        .builder(optString("id"), socialId)
                        .withFirstName(optString("given_name"))
                        .withLastName(optString("family_name"))
                        .withAvatarUrl(optString("picture"))
                        .build()
                }
                currentUser = info
                // The callback runs inside withLock, so the mutex is released only after it
                // returns.
                withContext(Dispatchers.Main) {
                    callback.onSuccess(info)
                }
            }
        } catch (ex: Exception) {
            MRGSLog.d("GoogleAuthorizationClient Can't get user profile: $ex")
            withContext(Dispatchers.Main) {
                callback.onError(AuthErrors.apiError("$ex"))
            }
        }
    }

    /**
     * Stores the token, then fetches the profile through getCurrentUser, which first runs
     * isLoggedIn and so issues another authorization request before getUser. The credentials
     * always carry the token. user and userId are filled in only when the profile fetch succeeds,
     * and only that path pushes the info to MRGSSocial.
     */
    private fun handleResultWithToken(token: String, callback: MRGSLoginCallback) {
        setCurrentToken(token)
        val credentials = Credentials(socialId)
        credentials.accessToken = currentToken
        getCurrentUser(object : MRGSAuthentication.UserCallback {
            override fun onSuccess(info: MRGSUser) {
                credentials.user = info
                credentials.userId = info.userId
                sendUserInfoToMRGS(credentials.accessToken, info)
                MRGSThreadUtil.runOnUiThread { callback.onSuccess(credentials) }
            }

            // A failed profile fetch is only logged. The login still reports success, with
            // credentials that hold the token but no user.
            override fun onError(error: MRGSError) {
                MRGSLog.d("GoogleAuthorizationClient can't get user: $error")
                MRGSThreadUtil.runOnUiThread { callback.onSuccess(credentials) }
            }
        })

        // Runs immediately, without waiting for the asynchronous profile fetch to finish.
        MRGSSocial.onLogin(socialId)
    }

    /**
     * A non-empty cached token answers true at once. Otherwise the method waits at most 350 ms for
     * a fresh authorization result, and a token in that result is cached and gives true. No
     * activity, no token, a timeout or any other exception from await all give false.
     */
    private fun isLoggedInBlock(): Boolean {
        currentToken?.accessToken?.takeIf { it.isNotEmpty() }?.let {
            return true
        }

        // Falls back to a short blocking wait for a silent authorization result.
        MRGService.getInstance().currentActivity?.let { activity ->
            val task = getAuthorizationResultTask(activity)
            return try {
                val result = Tasks.await(task, 350, TimeUnit.MILLISECONDS)
                result?.accessToken?.let {
                    setCurrentToken(it)
                    true
                } ?: false
            } catch (ex: Exception) {
                MRGSLog.d("GoogleAuthorizationClient get exception when await result: $ex")
                false
            }
        } ?: return false
    }

    /**
     * Fails immediately on the calling thread when there is no app context or avatarUrl is empty.
     * Otherwise the image is downloaded and decoded on IO, and the bitmap or the error is
     * delivered on main.
     */
    private fun loadUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGService.getAppContext()?.let { _ ->
            info.avatarUrl.takeIf { it.isNotEmpty() }?.let { url ->
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // createFromStream returns null for data it cannot decode. That null
                        // becomes an IOException so it reaches the error callback, and use closes
                        // the stream in every case.
                        val drawable = URL(url).openStream().use { Drawable.createFromStream(it, null) }
                            ?: throw IOException("avatar can't be decoded")
                        val bitmap = drawableToBitmap(drawable)
                        withContext(Dispatchers.Main) {
                            callback.onSuccess(bitmap)
                        }
                    } catch (ex: Exception) {
                        withContext(Dispatchers.Main) {
                            callback.onError(AuthErrors.apiError("$ex"))
                        }
                    }
                }
            } ?: run {
                callback.onError(AuthErrors.apiError("avatar uri is null or empty"))
            }
        } ?: run {
            callback.onError(AuthErrors.apiError("AppContext not set"))
        }
    }

    /**
     * Merges the user bundle and the token bundle into one. The token entries are added last, so
     * they overwrite any equal keys.
     */
    private fun sendUserInfoToMRGS(token: MRGSAccessToken, user: MRGSUser) {
        val bundle = AuthUtils.toBundle(socialId, user).apply { putAll(AuthUtils.toBundle(token)) }
        MRGSSocial.setUserInfo(bundle)
    }

    /**
     * Each call replaces the previous token object with a new one built from the raw string.
     */
    private fun setCurrentToken(token: String) {
        currentToken = AuthToken.builder(socialId).withAccessToken(token).build()
    }

    /**
     * Asks the authorization client again rather than returning the cached token. A result without
     * a token, meaning consent is still pending, and a task failure both map to NOT_LOGGED_IN. A
     * missing activity maps to NOT_AVAILABLE.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken, MRGSError>) {
        MRGSLog.function()

        MRGService.getInstance().currentActivity?.let { activity ->
            getAuthorizationResultTask(activity).apply {
                addOnSuccessListener { result ->
                    result.accessToken?.let {
                        setCurrentToken(it)
                        callback.accept(currentToken, null)
                    } ?: run {
                        val error = MRGSAuthenticationError.NOT_LOGGED_IN
                        callback.accept(null, MRGSError(error.code, error.description))
                    }
                }
                addOnFailureListener {
                    val error = MRGSAuthenticationError.NOT_LOGGED_IN
                    callback.accept(null, MRGSError(error.code, error.description))
                }
            }
        } ?: run {
            callback.accept(
                null,
                MRGSError(
                    MRGSAuthenticationError.NOT_AVAILABLE.code,
                    "Current activity is null."
                )
            )
        }
    }

    /**
     * This id is attached to tokens, users, credentials and MRGSSocial calls.
     */
    override fun getSocialId(): String {
        return "google_authorize_client"
    }

    /**
     * Asynchronous counterpart of isLoggedInBlock, without the cached-token shortcut. It gives
     * false with no error when consent is still needed, and false with an API error when the task
     * fails or there is no activity.
     */
    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError>) {
        MRGSLog.function()

        MRGService.getInstance().currentActivity?.let { activity ->
            getAuthorizationResultTask(activity).apply {
                addOnSuccessListener { result ->
                    result.accessToken?.let {
                        setCurrentToken(it)
                        callback.accept(true, null)
                    } ?: callback.accept(false, null)
                }
                addOnFailureListener { ex ->
                    callback.accept(false, AuthErrors.apiError("GoogleAuthorizationClient $ex"))
                }
            }
        } ?: run {
            callback.accept(false, AuthErrors.apiError("GoogleAuthorizationClient current activity is null."))
        }
    }

    override fun isLoggedIn(): Boolean {
        return isLoggedInBlock()
    }

    /**
     * Branches three ways on the authorization result. An existing token goes straight to
     * handleResultWithToken. A pending intent launches AuthorizationClientActivity, whose token
     * then takes the same path. When neither is present, the callback gets an error. All errors
     * are posted to the UI thread.
     */
    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()

        getAuthorizationResultTask(activity).apply {
            addOnSuccessListener { result ->

                result.accessToken?.let {
                    MRGSLog.d("GoogleAuthorizationClient has exist accessToken.")
                    handleResultWithToken(it, callback)
                } ?: result.pendingIntent?.let { pendingIntent ->
                    MRGSLog.d("GoogleAuthorizationClient start authorize activity with pendingIntent.")
                    AuthorizationClientActivity.startActivity(activity, pendingIntent, object : OnResultCallback<String, MRGSError> {
                        override fun onSuccess(token: String) {
                            handleResultWithToken(token, callback)
                        }

                        override fun onFailure(error: MRGSError) {
                            MRGSThreadUtil.runOnUiThread {
                                callback.onError(error)
                            }
                        }
                    })
                } ?: MRGSThreadUtil.runOnUiThread {
                    callback.onError(AuthErrors.apiError("GoogleAuthorizationClient can't get any result"))
                }
            }

            addOnFailureListener {
                MRGSLog.d("GoogleAuthorizationClient Has OnFailure: $it")
                MRGSThreadUtil.runOnUiThread {
                    callback.onError(AuthErrors.apiError("$it"))
                }
            }
        }
    }

    /**
     * scopes is ignored, and the request always uses the profile scope.
     */
    override fun login(activity: Activity, scopes: MutableList<String>?, callback: MRGSLoginCallback) {
        login(activity, callback)
    }

    /**
     * Uses the activity that MRGService currently tracks. Without one, the callback gets an error
     * on the UI thread.
     */
    override fun login(callback: MRGSLoginCallback) {
        MRGService.getInstance().currentActivity?.let { activity ->
            login(activity, callback)
        } ?: run {
            MRGSLog.d("GoogleAuthorizationClient can't logged in, activity is null!")
            MRGSThreadUtil.runOnUiThread {
                callback.onError(AuthErrors.apiError("GoogleAuthorizationClient can't logged in, activity is null!"))
            }
        }
    }

    /**
     * scopes is ignored here as well.
     */
    override fun login(scopes: MutableList<String>?, callback: MRGSLoginCallback) {
        login(callback)
    }

    /**
     * Clears only local state, and no revocation call is made here. A later authorization request
     * may therefore return a token again without asking for consent.
     */
    override fun logout() {
        MRGSLog.function()
        currentToken = null
        currentUser = null
    }

    /**
     * Runs isLoggedIn first so the token is refreshed, then starts the fetch on a new IO
     * coroutine. The not-logged-in error is delivered on whatever thread runs the isLoggedIn
     * callback.
     */
    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        isLoggedIn { logged, _ ->
            if (logged) {
                CoroutineScope(Dispatchers.IO).launch { getUser(callback) }
            } else {
                callback.onError(AuthErrors.notLoggedIn())
            }
        }
    }

    /**
     * width and height are not used, so the avatar comes back at its decoded size. The loader is
     * started from the UI thread.
     */
    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        MRGSLog.function()

        MRGSThreadUtil.runOnUiThread {
            loadUserAvatar(info, callback)
        }
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()

        getUserAvatar(info, 0, 0, callback)
    }

    /**
     * This client returns null here and for leaderboards, because it offers neither feature.
     */
    override fun getAchievements(): MRGSAchievements? {
        MRGSLog.function()
        MRGSLog.d("GoogleAuthorizationClient#getAchievements not supported.")
        return null
    }

    override fun getLeaderBoards(): MRGSLeaderBoards? {
        MRGSLog.function()
        MRGSLog.d("GoogleAuthorizationClient#getLeaderBoards not supported.")
        return null
    }

    /**
     * The listener is discarded, so no external logout is ever reported.
     */
    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        MRGSLog.d("GoogleAuthorizationClient#setOnExternalLogoutListener not supported.")
    }

}
