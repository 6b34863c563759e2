/*
 * Reads a string field as empty when absent or JSON null.
 */
package at.tom.buggy

import org.json.JSONObject

fun JSONObject.strOrEmpty(key: String): String = if (isNull(key)) "" else optString(key, "")
