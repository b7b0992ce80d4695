// Stand-in for the AppsFlyer SDK's AppsFlyerProperties: not the real SDK. It keeps the values the
// stand-in AppsFlyerLib is given (such as the customer user id) and answers from them.
package com.appsflyer;

import java.util.concurrent.ConcurrentHashMap;

public class AppsFlyerProperties {
    public static final String APP_USER_ID = "AppUserId";

    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public String getString(String key) {
        return values.get(key);
    }
}
