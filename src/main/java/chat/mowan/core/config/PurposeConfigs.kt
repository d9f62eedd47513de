/*
 * Turns a JSON config text into a PurposeConfig tree, and converts a PurposeProfile to and from a
 * JSON string. load reads the bundled asset and hands the text to parse, which walks categories,
 * domains and fields top-down, with parseField recursing into child fields. Missing arrays or
 * objects give empty lists or maps, and missing scalars fall back to the opt defaults. Profile
 * conversion is separate: blank or malformed input gives null, and a null profile gives an empty
 * string.
 */
package chat.mowan.core.config

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object PurposeConfigs {
    /** Name of the bundled config asset. */
    const val ASSET = "config.json"

    /** Read + parse the bundled `assets/config.json`. */
    fun load(context: Context): PurposeConfig =
        parse(context.assets.open(ASSET).bufferedReader().use { it.readText() })

    fun parse(text: String): PurposeConfig {
        // Malformed text throws a JSONException out of parse, because only profileFromJson catches
        // errors.
        val root = JSONObject(text)
        val categories = buildList {
            // optJSONArray gives null when the key is absent or not an array, so categories stays
            // empty, while a non-object element makes getJSONObject throw.
            root.optJSONArray("categories")?.let { arr ->
                for (i in 0 until arr.length()) add(parseCategory(arr.getJSONObject(i)))
            }
        }
        val toneSets = buildMap {
            root.optJSONObject("tone_sets")?.let { obj ->
                for (key in obj.keys()) {
                    val ts = obj.getJSONObject(key)
                    // A tone set without "default" gets an empty string, because optString falls
                    // back to "".
                    put(key, ToneSet(ts.optString("default"), stringList(ts.optJSONArray("tones"))))
                }
            }
        }
        val roleDefs = buildMap {
            root.optJSONObject("roles")?.let { obj ->
                for (key in obj.keys()) put(key, RoleInfo(obj.getJSONObject(key).optString("label")))
            }
        }
        return PurposeConfig(
            version = root.optInt("version", 1),
            categories = categories,
            toneSets = toneSets,
            roles = roleDefs,
        )
    }

    private fun parseCategory(o: JSONObject): PurposeCategory = PurposeCategory(
        code = o.optString("code"),
        label = o.optString("label"),
        domains = buildList {
            o.optJSONArray("domains")?.let { arr ->
                for (i in 0 until arr.length()) add(parseDomain(arr.getJSONObject(i)))
            }
        },
    )

    private fun parseDomain(o: JSONObject): PurposeDomain = PurposeDomain(
        code = o.optString("code"),
        label = o.optString("label"),
        available = o.optBoolean("available", false),
        toneSet = o.optString("tone_set").ifBlank { null },
        roles = stringList(o.optJSONArray("roles")),
        terminal = o.optBoolean("terminal", false),
        fields = buildList {
            o.optJSONArray("fields")?.let { arr ->
                for (i in 0 until arr.length()) add(parseField(arr.getJSONObject(i)))
            }
        },
    )

    private fun parseField(o: JSONObject): ConfigField = ConfigField(
        key = o.optString("key"),
        label = o.optString("label"),
        type = o.optString("type"),
        required = o.optBoolean("required", false),
        options = buildList {
            o.optJSONArray("options")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val op = arr.getJSONObject(i)
                    add(Option(op.optString("code"), op.optString("label")))
                }
            }
        },
        children = buildList {
            // Children are parsed with the same function, so nesting goes as deep as the JSON
            // does.
            o.optJSONArray("children")?.let { arr ->
                for (i in 0 until arr.length()) add(parseField(arr.getJSONObject(i)))
            }
        },
    )

    private fun stringList(arr: JSONArray?): List<String> =
        arr?.let { buildList { for (i in 0 until it.length()) add(it.getString(i)) } } ?: emptyList()

    // --- Profile <-> JSON string (empty when unset) ---

    fun profileFromJson(json: String): PurposeProfile? {
        if (json.isBlank()) return null
        // Any failure while reading the JSON becomes null through getOrNull.
        return runCatching {
            val o = JSONObject(json)
            val fields = buildMap {
                o.optJSONObject("fields")?.let { obj ->
                    for (k in obj.keys()) put(k, obj.optString(k))
                }
            }
            PurposeProfile(category = o.optString("category"), domain = o.optString("domain"), fields = fields)
        }.getOrNull()
    }

    fun profileToJson(profile: PurposeProfile?): String {
        // Writing "" for a null profile matches profileFromJson, which reads blank as null, so an
        // unset profile round-trips.
        if (profile == null) return ""
        val fields = JSONObject()
        profile.fields.forEach { (k, v) -> fields.put(k, v) }
        return JSONObject()
            .put("category", profile.category)
            .put("domain", profile.domain)
            .put("fields", fields)
            .toString()
    }
}
