/*
 * Keeps the OpenUDID in the "open_udid_cache" shared preferences under "openUdid". When that key
 * is missing, getOpenUDID falls back to the legacy KEY_PRIMARY_GOOGLE_ACCOUNT entry. A found value
 * is copied to the current key, so later reads take the direct path.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class OpenUDIDStorage {

    @NonNull
    private static final String KEY_PRIMARY_GOOGLE_ACCOUNT = "";
    @NonNull
    private static final String KEY_OPEN_UDID = "openUdid";
    @NonNull
    private static final String PREF_NAME = "open_udid_cache";

    @NonNull
    private SharedPreferences getPrefs() {
        // Preferences are fetched on each call rather than held in a field, so the class keeps no
        // state.
        return MRGSSharedPreferences.newInstance(PREF_NAME);
    }

    @Nullable
    private String migrateOpenUDID(@NonNull SharedPreferences storage) {
        String openUDID = storage.getString(KEY_PRIMARY_GOOGLE_ACCOUNT, null);
        if (openUDID != null) {
            // The legacy entry is copied, not removed.
            setOpenUDID(openUDID);
        }
        return openUDID;
    }

    @Nullable
    String getOpenUDID() {
        SharedPreferences storage = getPrefs();
        String openUDID = storage.getString(KEY_OPEN_UDID, null);
        if (openUDID == null) {
            openUDID = migrateOpenUDID(storage);
        }
        return openUDID;
    }

    void setOpenUDID(@NonNull String openUDID) {
        // apply() returns nothing, so a failed write is not reported to the caller.
        getPrefs().edit().putString(KEY_OPEN_UDID, openUDID).apply();
    }
}
