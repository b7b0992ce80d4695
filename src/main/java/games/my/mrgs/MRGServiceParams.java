/*
 * Holds the settings that MRGService.start takes. App id, secret and platform are fixed at
 * construction; the flags, an optional host and the SSL switch can be changed. toJson and from
 * turn the settings into a JSON object and back under the same keys, so they can be saved and read
 * again later. Optional keys missing from the JSON fall back to the defaults of a new instance.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own settings: app id and secret, platform and flags.
 */
public class MRGServiceParams {

    /**
     * These names define the stored JSON format. Renaming one makes a saved value read back as its
     * default, or makes from fail for the three required keys.
     */
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_APP_SECRET = "appSecret";
    private static final String KEY_PLATFORM = "platform";
    private static final String KEY_USER_ANONYMIZATION = "userAnonymization";
    private static final String KEY_DEBUGGABLE = "debuggable";
    private static final String KEY_TEST_DEVICE = "testDevice";
    private static final String KEY_LOG_TO_FILE = "logToFile";
    private static final String KEY_HOST = "host";
    private static final String KEY_USE_SSL = "useSSL";

    @NonNull
    private final String appId;
    @NonNull
    private final String appSecret;
    @NonNull
    private final MRGSPlatform platform;
    private boolean userAnonymizationEnabled;
    private boolean debuggable;
    private boolean testDevice;
    private boolean logToFile;
    @Nullable
    private String host;
    /**
     * SSL is on by default, here and also when from finds no useSSL key.
     */
    private boolean useSSL = true;

    public MRGServiceParams(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * Rebuilds params written by toJson. A missing key or an unknown platform throws JSONException.
     */
    @NonNull
    public static MRGServiceParams from(@NonNull JSONObject json) throws JSONException {
        MRGSPlatform platform;
        try {
            // valueOf matches only the exact name that toJson writes, such as "ANDROID"; "android"
            // throws and is rethrown as a JSONException. A missing platform key already throws
            // from getString.
            platform = MRGSPlatform.valueOf(json.getString(KEY_PLATFORM));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown platform: " + json.getString(KEY_PLATFORM));
        }
        // getString throws for a missing appId or appSecret, so both keys are required.
        MRGServiceParams params = new MRGServiceParams(
                json.getString(KEY_APP_ID),
                json.getString(KEY_APP_SECRET),
                platform);
        // Each optBoolean default equals the field's initial value. So JSON from toJson
        // round-trips, and JSON without these keys loads with the defaults.
        params.userAnonymizationEnabled = json.optBoolean(KEY_USER_ANONYMIZATION, false);
        params.debuggable = json.optBoolean(KEY_DEBUGGABLE, false);
        params.testDevice = json.optBoolean(KEY_TEST_DEVICE, false);
        params.logToFile = json.optBoolean(KEY_LOG_TO_FILE, false);
        // Checking has first keeps an absent host null, where optString would return "".
        params.host = json.has(KEY_HOST) ? json.getString(KEY_HOST) : null;
        params.useSSL = json.optBoolean(KEY_USE_SSL, true);
        return params;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_APP_ID, appId);
        json.put(KEY_APP_SECRET, appSecret);
        json.put(KEY_PLATFORM, platform.name());
        json.put(KEY_USER_ANONYMIZATION, userAnonymizationEnabled);
        json.put(KEY_DEBUGGABLE, debuggable);
        json.put(KEY_TEST_DEVICE, testDevice);
        json.put(KEY_LOG_TO_FILE, logToFile);
        // putOpt skips a null host, so the key is left out and from reads it back as null.
        json.putOpt(KEY_HOST, host);
        json.put(KEY_USE_SSL, useSSL);
        return json;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isUserAnonymizationEnabled() {
        return userAnonymizationEnabled;
    }

    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        this.userAnonymizationEnabled = userAnonymizationEnabled;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isTestDevice() {
        return testDevice;
    }

    public void setTestDevice(boolean testDevice) {
        this.testDevice = testDevice;
    }

    /**
     * Whether the SDK's log is also written to files.
     */
    public boolean isLogToFile() {
        return logToFile;
    }

    public void setLogToFile(boolean logToFile) {
        this.logToFile = logToFile;
    }

    /**
     * The SDK's server, e.g. "http://localhost:8080", in place of the default one; null keeps the
     * default.
     */
    @Nullable
    public String getHost() {
        return host;
    }

    public void setHost(@Nullable String host) {
        this.host = host;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
}
