package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSURLEncoder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Static helpers: time, persistent user defaults, keyed obfuscation, hashing.
 */
public final class MRGS {

    /**
     * Preferences file that holds the user defaults.
     */
    private static final String USER_DEFAULTS_NAME = "MRGSUserDefaults";
    /**
     * User-defaults key of the age-gate legal status.
     */
    private static final String AGE_GATE_LEGAL_STATUS_KEY = "MRGSAgeGateLegalStatus";
    /**
     * Default-preferences key of the IAB TCF v2 consent string.
     */
    private static final String IAB_TCF_STRING_KEY = "IABTCF_TCString";
    private static final int CHECKSUM_SIZE = 4;

    private MRGS() {
    }

    /**
     * Current Unix time in seconds.
     */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Number of the current day in the device's time zone, counted from the epoch.
     */
    public static int day() {
        long now = System.currentTimeMillis();
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / 86400000L);
    }

    @NonNull
    public static String generateUniqueIdNew() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes; null input hashes as "".
     */
    @NonNull
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private static SharedPreferences userDefaults() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("MRGS user defaults are unavailable: context is null.");
            return null;
        }
        return context.getSharedPreferences(USER_DEFAULTS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored string, or defaultValue when absent, of another type, or without a context.
     */
    public static String getUserDefaults(String key, String defaultValue) {
        SharedPreferences prefs = userDefaults();
        try {
            return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static int getUserDefaults(String key, int defaultValue) {
        SharedPreferences prefs = userDefaults();
        try {
            return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static long getUserDefaults(String key, long defaultValue) {
        SharedPreferences prefs = userDefaults();
        try {
            return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    /**
     * A null value removes the key.
     */
    public static void setUserDefaults(String key, String value) {
        SharedPreferences prefs = userDefaults();
        if (prefs != null) {
            if (value == null) {
                prefs.edit().remove(key).apply();
            } else {
                prefs.edit().putString(key, value).apply();
            }
        }
    }

    public static void setUserDefaults(String key, int value) {
        SharedPreferences prefs = userDefaults();
        if (prefs != null) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public static void setUserDefaults(String key, long value) {
        SharedPreferences prefs = userDefaults();
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }

    /**
     * Keyed reversible obfuscation: a CRC32 of data is appended, and every byte is XORed with the
     * key repeated. decode(encode(x, k), k) equals x.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        crc.update(data);
        long sum = crc.getValue();
        byte[] out = new byte[data.length + CHECKSUM_SIZE];
        System.arraycopy(data, 0, out, 0, data.length);
        for (int i = 0; i < CHECKSUM_SIZE; i++) {
            out[data.length + i] = (byte) (sum >>> (8 * i));
        }
        xor(out, key);
        return out;
    }

    /**
     * Inverse of encode; null when data is null, too short, or fails its checksum (a wrong key
     * or damaged data).
     */
    @Nullable
    public static byte[] decode(byte[] data, byte[] key) {
        if (data == null || data.length < CHECKSUM_SIZE) {
            return null;
        }
        byte[] plain = data.clone();
        xor(plain, key);
        int length = plain.length - CHECKSUM_SIZE;
        CRC32 crc = new CRC32();
        crc.update(plain, 0, length);
        long sum = crc.getValue();
        for (int i = 0; i < CHECKSUM_SIZE; i++) {
            if (plain[length + i] != (byte) (sum >>> (8 * i))) {
                return null;
            }
        }
        byte[] out = new byte[length];
        System.arraycopy(plain, 0, out, 0, length);
        return out;
    }

    private static void xor(byte[] data, byte[] key) {
        if (key == null || key.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
    }

    /**
     * An application/x-www-form-urlencoded body: key=value pairs of params, then of extraParams,
     * joined with '&amp;' and URL-encoded as UTF-8; null values become "", nested maps and lists
     * JSON text.
     */
    @NonNull
    public static String formatForHTTP(MRGSMap params, @Nullable MRGSMap extraParams) {
        StringBuilder body = new StringBuilder();
        appendForHTTP(body, params);
        appendForHTTP(body, extraParams);
        return body.toString();
    }

    private static void appendForHTTP(StringBuilder body, MRGSMap params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<Object, Object> entry : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(MRGSURLEncoder.encodeUTF8(String.valueOf(entry.getKey())))
                .append('=')
                .append(MRGSURLEncoder.encodeUTF8(httpValue(entry.getValue())));
        }
    }

    private static String httpValue(Object value) {
        if (value instanceof MRGSMap) {
            return ((MRGSMap) value).asJsonString();
        }
        if (value instanceof MRGSList) {
            return MRGSJson.stringWithList((MRGSList) value);
        }
        return value == null ? "" : value.toString();
    }

    /**
     * The age-gate legal status stored in user defaults, or null when none was stored.
     */
    @Nullable
    public static String getAgeGateLegalStatus() {
        return getUserDefaults(AGE_GATE_LEGAL_STATUS_KEY, null);
    }

    /**
     * The IAB TCF consent string that a consent platform stored in the app's default
     * preferences, or null.
     */
    @Nullable
    public static String getTCFString(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        try {
            return prefs.getString(IAB_TCF_STRING_KEY, null);
        } catch (ClassCastException e) {
            return null;
        }
    }
}
