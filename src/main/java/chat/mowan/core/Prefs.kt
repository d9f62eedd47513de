/*
 * Reads and writes app settings in one private SharedPreferences file: the server API root,
 * whether model calls go through the backend or straight to configured URLs with their keys and
 * models, and the last strategy check time and version. Each setter writes with apply(), so the
 * new value can be read at once while the disk write happens later. judgeEndpoint and
 * replyEndpoint use llmViaBackend to pick the URL that callers post to.
 */
package chat.mowan.core

import android.content.Context

/** 应用设置（SharedPreferences）：服务器根、模型接口与策略同步记录。 */
class Prefs(context: Context) {

    /**
     * The application context is used so that a Prefs built from an activity does not keep that
     * activity alive.
     */
    private val sp = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 服务器 API 根；站点根为去掉 /api 后的部分。 */
    var apiBase: String
        get() = sp.getString(KEY_API_BASE, DEFAULT_API_BASE) ?: DEFAULT_API_BASE
        set(v) = sp.edit().putString(KEY_API_BASE, v).apply()

    /** true：模型调用经后端代理（访问令牌）；false：直连 judgeUrl / replyUrl（密钥）。 */
    var llmViaBackend: Boolean
        get() = sp.getBoolean(KEY_LLM_VIA_BACKEND, true)
        set(v) = sp.edit().putBoolean(KEY_LLM_VIA_BACKEND, v).apply()

    /**
     * judgeEndpoint returns this only when llmViaBackend is false; when unset it reads as an empty
     * string.
     */
    var judgeUrl: String
        get() = string(KEY_JUDGE_URL)
        set(v) = sp.edit().putString(KEY_JUDGE_URL, v).apply()

    var judgeKey: String
        get() = string(KEY_JUDGE_KEY)
        set(v) = sp.edit().putString(KEY_JUDGE_KEY, v).apply()

    var judgeModel: String
        get() = string(KEY_JUDGE_MODEL)
        set(v) = sp.edit().putString(KEY_JUDGE_MODEL, v).apply()

    var replyUrl: String
        get() = string(KEY_REPLY_URL)
        set(v) = sp.edit().putString(KEY_REPLY_URL, v).apply()

    var replyKey: String
        get() = string(KEY_REPLY_KEY)
        set(v) = sp.edit().putString(KEY_REPLY_KEY, v).apply()

    var replyModel: String
        get() = string(KEY_REPLY_MODEL)
        set(v) = sp.edit().putString(KEY_REPLY_MODEL, v).apply()

    /**
     * Reads 0 until a strategy check time has been stored.
     */
    var strategyCheckedAt: Long
        get() = sp.getLong(KEY_STRATEGY_CHECKED_AT, 0L)
        set(v) = sp.edit().putLong(KEY_STRATEGY_CHECKED_AT, v).apply()

    var strategyVersion: Int
        get() = sp.getInt(KEY_STRATEGY_VERSION, 0)
        set(v) = sp.edit().putInt(KEY_STRATEGY_VERSION, v).apply()

    fun judgeEndpoint(): String = if (llmViaBackend) "$apiBase/llm/judge" else judgeUrl

    fun replyEndpoint(): String = if (llmViaBackend) "$apiBase/llm/reply" else replyUrl

    /**
     * A missing key reads as an empty string rather than null, so the string properties are never
     * null.
     */
    private fun string(key: String): String = sp.getString(key, "") ?: ""

    companion object {
        const val PREFS_NAME = "mowan_prefs"
        const val DEFAULT_API_BASE = "https://app.example/api"

        private const val KEY_API_BASE = "api_base"
        private const val KEY_LLM_VIA_BACKEND = "llm_via_backend"
        private const val KEY_JUDGE_URL = "judge_url"
        private const val KEY_JUDGE_KEY = "judge_key"
        private const val KEY_JUDGE_MODEL = "judge_model"
        private const val KEY_REPLY_URL = "reply_url"
        private const val KEY_REPLY_KEY = "reply_key"
        private const val KEY_REPLY_MODEL = "reply_model"
        private const val KEY_STRATEGY_CHECKED_AT = "strategy_checked_at"
        private const val KEY_STRATEGY_VERSION = "strategy_version"
    }
}
