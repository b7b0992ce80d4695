/*
 * Converts between org.json values and the SDK's MRGSMap and MRGSList, and between JSON text and
 * those collections. Parsing goes through toMap and toList, which apply fromJson to each value.
 * Nested objects and arrays become MRGSMap and MRGSList, and JSONObject.NULL becomes null.
 * Serialising goes the other way through _createJSON. The string entry points catch parse and
 * build errors, log them and return null instead of throwing.
 */
package games.my.mrgs.utils;

import android.util.Log;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson {

    // Private Methods
	
    private static Object _createJSON(Object objectIn) throws JSONException {
        // Recurses only into MRGSMap and MRGSList, turning each key into a string with toString;
        // any other value is returned unchanged.
        if (objectIn instanceof MRGSMap) {
            JSONObject jObjectOut = new JSONObject();
            MRGSMap mapIn = (MRGSMap) objectIn;
            for (Object key : mapIn.keySet()) {
                Object value = mapIn.get(key);
                Object jValue = _createJSON(value);
                jObjectOut.put(key.toString(), jValue);
            }
            return jObjectOut;
        }
        else if (objectIn instanceof MRGSList) {
            JSONArray jArrayOut = new JSONArray();
            MRGSList listIn = (MRGSList) objectIn;
            for (Object value : listIn) {
                Object jValue = _createJSON(value);
                jArrayOut.put(jValue);
            }
            return jArrayOut;
        }
        return objectIn;
    }
    
    @SuppressWarnings("unchecked")		
	private static MRGSList _listWithString(String str)throws IOException
	{
	    try {            
	        // A JSON syntax error is logged and gives null.
	        return toList(new JSONArray(str));
		} catch (JSONException e) {
			Log.e("MRGService", e.getMessage(), e);
		}
	    return null;
	}
	
    private static MRGSMap _mapWithString(String str) throws IOException
    {
        try {
            return toMap(new JSONObject(str));
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    private static Object fromJson(Object json) throws JSONException {
        // JSONObject.NULL maps to Java null, so JSON nulls become null entries; strings, numbers
        // and booleans pass through as org.json parsed them.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }
	
    // Public Methods
    
	public static MRGSMap getMap(JSONObject json, String key) throws JSONException {
        // Throws JSONException when the key is missing or its value is not an object.
        return toMap(json.getJSONObject(key));
    }
	
	public static boolean isEmptyObject(JSONObject object) {
	    // names() returns null for an object with no keys.
	    return object.names() == null;
	}
	
    @SuppressWarnings("unchecked")
    public static MRGSList listWithString(String jsonString) {
        // Unlike mapWithString, there is no empty-string check here; an empty or invalid string
        // fails to parse and gives null after logging.
        try {
            return _listWithString(jsonString);
        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static MRGSMap mapWithString(String jsonString) {
        if (MRGSStringUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            return _mapWithString(jsonString);
        } catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static String optString(JSONObject jsonObj, String key) {
        return optString(jsonObj, key, "");
    }

    public static String optString(JSONObject jsonObj, String key, String defaultValue) {
        // isNull is true for a missing key and for an explicit JSON null, so both give
        // defaultValue rather than the text "null". Other values are converted to text, so {"a":5}
        // gives "5".
        if (jsonObj.isNull(key)) {
            return defaultValue;
        }
        return jsonObj.optString(key, defaultValue);
    }

    public static String stringWithList(MRGSList list) {
        try {
            // Produces compact text with no whitespace.
            return _createJSON(list).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static String stringWithMap(MRGSMap map) {
        try {
            return _createJSON(map).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static Map<String, Object> toHashMap(JSONObject object) throws JSONException {
        // Only the top level is a HashMap; nested objects and arrays become MRGSMap and MRGSList
        // through fromJson.
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            map.put(key, fromJson(value));
        }

        return map;
    }

    public static Object toJSON(Object object) throws JSONException {
        // Map values are converted recursively, with keys taken by toString. Elements of an
        // Iterable are added to the array as they are, so a Map inside a List stays unconverted.
        if (object instanceof Map)
        {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                json.put(key.toString(), toJSON(value));
            }
            return json;
        }
        else if (object instanceof Iterable)
        {
            JSONArray json = new JSONArray();
            for (Object value : ((Iterable<?>)object)) {
                json.put(value);
            }
            return json;
        }
        else
        {
            return object;
        }
    }

    public static MRGSList toList(JSONArray array)throws JSONException {
        MRGSList list = new MRGSList();
        // Elements keep their array order, and each passes through fromJson, so a JSON null
        // becomes a null element.
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            list.add(fromJson(value));
        }
        return list;
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            map.put(key, fromJson(value));
        }
        return map;
    }


}
