/*
 * Hosts a web page for a subscription offer and reports what happens on it back to the code that
 * opened it. The static start method packs the URL and an optional callback, wrapped in a
 * ResultReceiver, into the intent. onCreate reads them back, sets up the toolbar and WebView, and
 * loads the page. The page's script calls the "MRGS" bridge, and the toolbar's Up button and the
 * back button close the screen. Each event is sent as result code 100, 101 or 102, and
 * CallbackReceiver turns the code back into a callback method on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui.subscription

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.R
import games.my.mrgs.authentication.internal.utils.LogcatWebChromeClient
import games.my.mrgs.internal.utils.EdgeToEdge
import games.my.mrgs.internal.utils.SystemBarStyle
import games.my.mrgs.internal.utils.ThreadUtils
import java.util.concurrent.atomic.AtomicBoolean

internal class MyGamesSubscriptionActivity : AppCompatActivity(R.layout.mrgs_activty_my_games_subscription) {

    private lateinit var webView: WebView
    /**
     * Stays null when no callback was passed, so every receiver?.send call does nothing.
     */
    private var receiver: ResultReceiver? = null

    /**
     * Makes sure only one close code is sent: whichever of 101 or 102 sets this flag first wins,
     * and later close events are dropped.
     */
    private val isSendWindowCloseEvent = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        val systemBarStyle = SystemBarStyle.dark(EdgeToEdge.getDefaultDarkScrim())
        EdgeToEdge.enable(this, systemBarStyle)
        super.onCreate(savedInstanceState)

        // Finishes early before any receiver is read, so the caller gets no callback in this case.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGService", "MRGSMyGamesSubscriptionActivity closed, cause: MRGService is not initialized")
            finish()
            return
        }

        val data = intent.getBundleExtra("my.games.auth.data")
        val url = data?.getString("url")
        if (url.isNullOrEmpty()) {
            MRGSLog.error("MRGSMyGamesSubscriptionActivity couldn't start Activity, "
                + "cause: url cannot be null or empty")
            finish()
        } else {
            // The "receiver" key matches the one written by start.
            receiver = BundleCompat.getParcelable(data!!, "receiver", ResultReceiver::class.java)

            // webView is lateinit and assigned only on this path. setUpWebView uses it, so this
            // assignment must come first.
            webView = findViewById(R.id.web_view)

            setUpToolbar()
            setUpWebView()
            // Loads the page only after the JS bridge and settings are set up, so the page's
            // script can find "MRGS" from the start.
            webView.loadUrl(url)
        }
    }

    /**
     * Handles a close requested by the page's script: sends 101 once, then finishes unless the
     * activity is already finishing.
     */
    private fun dismiss() {
        if (!isSendWindowCloseEvent.getAndSet(true)) {
            receiver?.send(101, null)
        }

        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Handles a close by the Up or back button: sends 102 once, sharing the flag with dismiss.
     */
    private fun dismissByUser() {
        if (!isSendWindowCloseEvent.getAndSet(true)) {
            receiver?.send(102, null)
        }

        if (!isFinishing) {
            finish()
        }
    }

    /**
     * Has no once-only guard, so every press on the page sends another 100.
     */
    private fun onContinuePressed() {
        receiver?.send(100, null)
    }

    private fun setUpToolbar() {
        title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            acceptCookie()
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.apply {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false

            webChromeClient = LogcatWebChromeClient("MRGSMyGamesSubscriptionActivity")
            // Exposes JSInterface to the page's script as "MRGS", bound to the continue and close
            // handlers.
            addJavascriptInterface(JSInterface(::onContinuePressed, ::dismiss), "MRGS")
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        dismissByUser()
        return true
    }

    override fun onBackPressed() {
        // super finishes the activity first, so the isFinishing check in dismissByUser skips a
        // second finish call.
        super.onBackPressed()
        dismissByUser()
    }

    interface OnSubscriptionEvent {
        fun onContinuePressed()
        fun onClosed()
        fun onClosedByUser()
    }

    /**
     * Posts results to a main-looper Handler, so callback methods run on the main thread whatever
     * thread sends them.
     */
    private class CallbackReceiver(private val callback: OnSubscriptionEvent) : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            when (resultCode) {
                100 -> callback.onContinuePressed()
                101 -> callback.onClosed()
                102 -> callback.onClosedByUser()
                else -> MRGSLog.error("MRGSMyGamesAuth unknown result code: $resultCode")
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, url: String, callback: OnSubscriptionEvent? = null) {
            val data = Bundle().apply {
                putString("url", url)
                if (callback != null) {
                    putParcelable("receiver", CallbackReceiver(callback))
                }
            }

            val intent = Intent(context, MyGamesSubscriptionActivity::class.java).apply {
                putExtra("my.games.auth.data", data)
            }
            context.startActivity(intent)
        }
    }

    private class JSInterface(private val onContinuePressed: () -> Unit, private val onClose: () -> Unit) {

        @JavascriptInterface
        fun closeWindow() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] closeWindow")
                onClose()
            }
        }

        @JavascriptInterface
        fun onContinuePressed() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] onContinuePressed")
                onContinuePressed.invoke()
            }
        }
    }
}
