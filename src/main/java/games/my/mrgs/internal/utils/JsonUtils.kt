/*
 * Kotlin extensions over org.json that read optional fields as null when the key is absent, and
 * turn JSON objects and arrays into plain maps and lists, recursing through nested values.
 */
package games.my.mrgs.internal.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * A present value that is neither a Boolean nor "true"/"false" in any case gives null; for
 * example, "TRUE" gives true and "1" gives null.
 */
fun JSONObject.optBooleanOrNull(name: String): Boolean? = if (has(name)) opt(name).toBoolean() else null

fun JSONObject.optStringOrNull(name: String): String? = if (has(name)) optString(name) else null

private fun Any?.toBoolean(): Boolean? = when(this) {
    is Boolean -> this
    is String -> when {
        "true".equals(this, ignoreCase = true) -> true
        "false".equals(this, ignoreCase = true) -> false
        else -> null
    }
    else -> null
}

fun JSONArray.toList(): List<Any?> {
    val result = ArrayList<Any?>(this.length())
    for (i in 0 until length()) {
        opt(i).unwrap().also { result.add(it) }
    }
    return result
}

fun JSONObject.toMap(): Map<String, Any?> {
    val result = HashMap<String, Any?>(length())
    for (key in keys()) {
        opt(key).unwrap().also { result[key] = it }
    }
    return result
}

private fun Any?.unwrap(): Any? {
    if (JSONObject.NULL == this) {
        return null
    }
    return when (this) {
        is JSONObject -> toMap()
        is JSONArray -> toList()
        else -> this
    }
}
