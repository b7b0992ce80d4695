/*
 * Keeps the way consent arrived (a TCFType) and the manual AppsFlyerConsent in a private
 * preferences file, with an in-memory copy of each. Reads fill the memory copy lazily from
 * preferences and then return it without reading again; writes update memory first and persist
 * when preferences are reachable. Every access is synchronized on the instance, so reads and
 * writes don't interleave. Consent fields are stored as strings, so a null Boolean survives as an
 * empty string and reads back as null.
 */
package games.my.mrgs.analytics.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.appsflyer.AppsFlyerConsent;

import games.my.mrgs.MRGService;

/**
 * Keeps the consent type and the manual consent. The preferences are resolved on each use, so a
 * storage built before the app context exists starts persisting once it does; until then values
 * are kept in memory only.
 */
class Storage {

    private static final String PREFS_FILE_NAME = "mrgservice.analytics.consent";
    private static final String KEY_TCF_TYPE = "tcf_type";
    /**
     * Whether a stored consent exists depends on this key alone, because readConsent checks only
     * this one.
     */
    private static final String KEY_GDPR = "consent_user_subject_to_gdpr";
    private static final String KEY_DATA_USAGE = "consent_data_usage";
    private static final String KEY_ADS_PERSONALIZATION = "consent_ads_personalization";
    private static final String KEY_AD_STORAGE = "consent_ad_storage";

    /**
     * May be null; preferences() then falls back to the service's app context on each call.
     */
    @Nullable
    private final Context context;

    /**
     * Cache of the stored type; once it is non-null, readTCFType returns it without touching
     * preferences.
     */
    @Nullable
    private TCFType tcfType;
    /**
     * Cache of the manual consent, filled either by readConsent or by the two-argument write.
     */
    @Nullable
    private AppsFlyerConsent consent;

    Storage(@Nullable Context context) {
        this.context = context;
    }

    @Nullable
    private SharedPreferences preferences() {
        // An explicit context wins; otherwise the app context is used, and when that is null there
        // are no preferences, so callers keep values in memory only.
        Context ctx = context != null ? context : MRGService.getAppContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
    }

    synchronized boolean hasTcfCache() {
        return readTCFType() != null;
    }

    @Nullable
    synchronized TCFType readTCFType() {
        // A stored name that is not a TCFType constant is ignored and leaves the cache null, so
        // hasTcfCache reports false and the next call reads preferences again.
        if (tcfType == null) {
            SharedPreferences prefs = preferences();
            String name = prefs == null ? null : prefs.getString(KEY_TCF_TYPE, null);
            if (name != null) {
                try {
                    tcfType = TCFType.valueOf(name);
                } catch (IllegalArgumentException ignore) {
                }
            }
        }
        return tcfType;
    }

    @Nullable
    synchronized AppsFlyerConsent readConsent() {
        if (consent == null) {
            SharedPreferences prefs = preferences();
            // Only the GDPR key is checked; the other three read back as null when absent, because
            // readBoolean defaults to an empty string.
            if (prefs != null && prefs.contains(KEY_GDPR)) {
                consent = new AppsFlyerConsent(
                        readBoolean(prefs, KEY_GDPR),
                        readBoolean(prefs, KEY_DATA_USAGE),
                        readBoolean(prefs, KEY_ADS_PERSONALIZATION),
                        readBoolean(prefs, KEY_AD_STORAGE));
            }
        }
        return consent;
    }

    /**
     * Changes only the type and keeps any consent cached or stored earlier; type must be non-null
     * whenever preferences exist, since name() is called on it.
     */
    synchronized void write(TCFType type) {
        this.tcfType = type;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            prefs.edit().putString(KEY_TCF_TYPE, type.name()).apply();
        }
    }

    /**
     * Writes the type and all four consent fields through one editor and applies them together;
     * consent must be non-null.
     */
    synchronized void write(TCFType type, AppsFlyerConsent consent) {
        this.tcfType = type;
        this.consent = consent;
        SharedPreferences prefs = preferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_TCF_TYPE, type.name());
            writeBoolean(editor, KEY_GDPR, consent.isUserSubjectToGDPR());
            writeBoolean(editor, KEY_DATA_USAGE, consent.getHasConsentForDataUsage());
            writeBoolean(editor, KEY_ADS_PERSONALIZATION, consent.getHasConsentForAdsPersonalization());
            writeBoolean(editor, KEY_AD_STORAGE, consent.getHasConsentForAdStorage());
            editor.apply();
        }
    }

    /**
     * A null field is stored as an empty string, so the key stays present.
     */
    private static void writeBoolean(SharedPreferences.Editor editor, String key, @Nullable Boolean value) {
        // For example, Boolean.TRUE is stored as "true" and null as "".
        editor.putString(key, value == null ? "" : value.toString());
    }

    @Nullable
    private static Boolean readBoolean(SharedPreferences prefs, String key) {
        // An absent key or an empty string gives null; any other text goes through
        // Boolean.valueOf, which gives true only for "true" in any case, so other text reads as
        // false.
        String value = prefs.getString(key, "");
        return value == null || value.isEmpty() ? null : Boolean.valueOf(value);
    }
}
