// Stand-in for the AppsFlyer SDK's AFLogger: not the real SDK; it only holds the log level type.
package com.appsflyer;

public final class AFLogger {
    private AFLogger() {
    }

    public enum LogLevel {
        DEBUG
    }
}
