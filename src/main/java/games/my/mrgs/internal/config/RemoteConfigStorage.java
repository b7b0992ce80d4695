/*
 * Saves a config as the JSON text of its response object under one user-defaults key and reads it
 * back, so the config is kept between runs.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the latest remote config in the user defaults.
 */
final class RemoteConfigStorage {
    private static final String KEY_CONFIG = "MRGSRemoteConfig";

    void write(@NonNull MRGSConfig config) {
        MRGS.setUserDefaults(KEY_CONFIG, config.getOriginalJson().toString());
    }

    @Nullable
    MRGSConfig read() {
        String stored = MRGS.getUserDefaults(KEY_CONFIG, null);
        // A missing or empty stored value means no config has been written yet.
        if (MRGSStringUtils.isEmpty(stored)) {
            return null;
        }
        try {
            return MRGSConfig.from(new JSONObject(stored));
        } catch (JSONException e) {
            MRGSLog.d(MRGSRemoteConfig.TAG + " couldn't read stored config: " + e);
            return null;
        }
    }
}
