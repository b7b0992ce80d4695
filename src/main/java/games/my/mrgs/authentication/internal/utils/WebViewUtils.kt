package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.webkit.WebSettings

/**
 * False when the device has no usable WebView: reading its user agent then throws.
 */
internal fun isWebViewAvailable(context: Context): Boolean {
    return try {
        WebSettings.getDefaultUserAgent(context)
        true
    } catch (e: Exception) {
        false
    }
}
