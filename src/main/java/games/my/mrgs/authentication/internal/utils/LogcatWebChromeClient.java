/*
 * Sends a WebView page's console output to logcat at debug level, each message with its line
 * number and source id.
 */
package games.my.mrgs.authentication.internal.utils;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Writes the page's console messages to logcat under the given tag.
 */
public class LogcatWebChromeClient extends WebChromeClient {

    private final String tag;

    public LogcatWebChromeClient(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d(tag, consoleMessage.message() + " -- line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
        // Returning true marks the message as handled by this client.
        return true;
    }
}
