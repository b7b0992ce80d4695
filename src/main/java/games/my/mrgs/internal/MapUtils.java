package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

/**
 * Typed reads from MRGSMap.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * Returns the value under key, or defaultValue when the key is absent or holds null. A value of
     * another type fails with ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(@NonNull MRGSMap map, String key, T defaultValue) {
        Object value = map.get(key);
        return value != null ? (T) value : defaultValue;
    }
}
