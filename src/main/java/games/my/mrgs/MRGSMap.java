package games.my.mrgs;

import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;

public class MRGSMap extends HashMap<Object, Object> {

    private static final long serialVersionUID = 1L;

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    /**
     * The stored value, or defaultValue when the key is absent or holds null.
     */
    public Object get(Object key, Object defaultValue) {
        Object value = get(key);
        return value != null ? value : defaultValue;
    }

    public Object valueForKey(String key) {
        return get(key);
    }

    public void addObject(Object key, Object value) {
        put(key, value);
    }

    /**
     * JSON object text; nested maps and lists become objects and arrays.
     */
    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
