/*
 * Loads the real-estate strategy library from either a disk cache or the bundled asset, and parses
 * its JSON. loadRealestate reads both sources. It returns the cache only when the cache parsed and
 * its version is at least the asset's, so a tie favours the cache. cacheFile gives the path that
 * StrategyUpdater writes to. Parsing goes from parse through parseRole, parseStage and templateAt.
 * Opt accessors turn absent fields into empty strings, empty lists or a version of 1.
 */
package chat.mowan.core.config

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 策略层加载 — 方法论（策略片）数据层。
 *
 * 解析为纯函数（parse）。loadRealestate 返回磁盘缓存与 APK 内置资源中版本较新者；
 * 磁盘缓存由 StrategyUpdater 写入。
 */
object StrategyLibraries {

    const val REALESTATE_ASSET = "strategy_realestate.json"

    private const val CACHE_DIR = "strategy"
    private const val REALESTATE_CACHE_FILE = "realestate.json"

    fun cacheFile(context: Context): File = File(File(context.filesDir, CACHE_DIR), REALESTATE_CACHE_FILE)

    // ---- loading ----

    fun loadRealestate(context: Context): StrategyLibrary {
        val cached = loadFromCache(context)
        val builtin = loadFromAssets(context)
        // Example: cache v3 against asset v2 returns the cache. Cache v1, a missing cache, or an
        // unparsable cache returns the asset.
        return if (cached != null && cached.version >= builtin.version) cached else builtin
    }

    fun loadFromCache(context: Context): StrategyLibrary? = try {
        val file = cacheFile(context)
        if (file.exists()) parse(file.readText(Charsets.UTF_8)) else null
    } catch (_: Exception) {
        null // Cache is best-effort; assets are the baseline.
    }

    private fun loadFromAssets(context: Context): StrategyLibrary =
        context.assets.open(REALESTATE_ASSET).bufferedReader(Charsets.UTF_8).use { parse(it.readText()) }

    // ---- pure parsing ----

    fun parse(text: String): StrategyLibrary {
        val root = JSONObject(text)
        val roles = mutableMapOf<String, RoleStrategy>()
        val rolesObj = root.optJSONObject("roles")
        if (rolesObj != null) {
            for (key in rolesObj.keys()) {
                roles[key] = parseRole(rolesObj.getJSONObject(key))
            }
        }
        val domain = root.optString("domain")
        // This check runs after the roles loop. A role value that is not a JSON object therefore
        // throws JSONException before the domain is checked.
        if (domain != "realestate" || roles.isEmpty()) {
            throw IllegalArgumentException("invalid strategy payload")
        }
        return StrategyLibrary(
            version = root.optInt("version", 1),
            domain = domain,
            source = root.optString("source"),
            methodologyBase = root.optString("methodology_base"),
            redLines = stringList(root.optJSONArray("red_lines")),
            roles = roles,
        )
    }

    private fun parseRole(o: JSONObject): RoleStrategy = RoleStrategy(
        label = o.optString("label"),
        goal = o.optString("goal"),
        redLines = stringList(o.optJSONArray("red_lines")),
        stages = (0 until (o.optJSONArray("stages")?.length() ?: 0)).map { parseStage(o.getJSONArray("stages").getJSONObject(it)) },
    )

    private fun parseStage(o: JSONObject): StageStrategy = StageStrategy(
        id = o.optString("id"),
        name = o.optString("name"),
        keyPoints = stringList(o.optJSONArray("key_points")),
        templates = (0 until (o.optJSONArray("templates")?.length() ?: 0)).map { templateAt(o.getJSONArray("templates"), it) },
    )

    private fun templateAt(arr: JSONArray, i: Int): TalkTemplate {
        val t = arr.getJSONObject(i)
        return TalkTemplate(scene = t.optString("scene"), script = t.optString("script"))
    }

    private fun stringList(arr: JSONArray?): List<String> =
        if (arr == null) emptyList() else (0 until arr.length()).map { arr.getString(it) }
}
