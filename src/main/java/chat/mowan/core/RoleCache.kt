/*
 * Keeps a per-recipient role memory in SharedPreferences, keyed by normalized nickname, with each
 * value a JSON object holding role, seen, pinned, ts and purpose. record reads the previous entry
 * through lookup. It raises seen when the same role repeats and otherwise resets it to 1. It pins
 * once seen reaches PIN_AFTER or when pinNow is set. pinnedRole returns a role only for pinned
 * entries whose stored purpose equals the caller's. Construction first purges entries whose JSON
 * cannot be read or whose role is not in RoleCodes.ALL.
 */
package chat.mowan.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import chat.mowan.core.config.PurposeConfigs
import chat.mowan.core.config.PurposeProfile
import chat.mowan.core.config.RoleCodes
import chat.mowan.core.kb.KbStore
import org.json.JSONObject

/**
 * 收方身份缓存 —— 按收方归档的收方身份记忆。
 *
 * 每条以**收方昵称**（经 KbStore.normalizeName 规范化）为键记：
 *   · 上次判到的身份，以及**相邻同名**累计几次同判（[Entry.seen]）。
 *
 * 置信积累规则（写入侧）：
 *   · 首次或与上次**不同名**     → seen=1，不置信；
 *   · 与上次**相邻同名**         → seen+1；
 *   · 累计达 2 次同判            → **置信 + 锁定（pinned）**：此后 [pinnedRole]
 *     在同一用途下固定返回该身份；[record] 传 pinNow=true 时直接锁定。
 *
 * 不做时间过期/衰减。存 SharedPreferences。
 */
class RoleCache(context: Context) {

    /**
     * Every key in this private file is a normalized nickname, which is why purge and pinnedCount
     * walk sp.all without filtering keys.
     */
    private val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    data class Entry(
        val role: String,
        val seen: Int,
        val pinned: Boolean,
        val ts: Long,
        /** 本条写入时所属用途；[pinnedRole] 只在用途一致时采用锁定身份。 */
        val purpose: PurposeProfile? = null,
    )

    init {
        // 丢弃无法解析或身份不在 RoleCodes.ALL 内的旧条目。
        purgeLegacyEntries()
    }

    private fun purgeLegacyEntries() {
        // A failed parse or a missing role field leaves role null, so such an entry is treated the
        // same as one with an unknown role.
        val stale = sp.all.keys.filter { key ->
            val raw = sp.getString(key, null)
            val role = raw?.let { runCatching { JSONObject(it).getString("role") }.getOrNull() }
            raw == null || role !in RoleCodes.ALL
        }
        if (stale.isNotEmpty()) {
            Log.i(TAG, "purging ${stale.size} legacy role cache entries")
            // All stale keys are removed in one editor and committed asynchronously with apply.
            sp.edit().apply { stale.forEach(::remove) }.apply()
        }
    }

    /** 已锁定且用途一致的身份 → 直接采用。 */
    fun pinnedRole(nick: String?, currentPurpose: PurposeProfile?): String? {
        // lookup already yields null for blank nicknames and unreadable JSON. A pinned entry
        // recorded under a different purpose also yields null here rather than its role.
        val entry = lookup(nick)
            ?.takeIf { it.pinned && it.purpose == currentPurpose }
        return entry?.role
    }

    /** 读出原始记录（不论置信度）；无记录或无法解析时返回 null。 */
    fun lookup(nick: String?): Entry? {
        // A nickname that normalizes to null or empty has no key, so it never has a record.
        val k = keyOf(nick) ?: return null
        val raw = sp.getString(k, null) ?: return null
        // Any missing field or type mismatch makes the whole entry null instead of throwing.
        return runCatching {
            val o = JSONObject(raw)
            Entry(
                role = o.getString("role"),
                seen = o.getInt("seen"),
                pinned = o.getBoolean("pinned"),
                ts = o.getLong("ts"),
                purpose = PurposeConfigs.profileFromJson(o.optString("purpose")),
            )
        }.getOrNull()
    }

    /** 该收方当前记录的身份（不论置信度）。 */
    fun roleFor(nick: String?): String? = lookup(nick)?.role

    /**
     * 分类结果写入：按"相邻同名"累计置信，达 2 次同判即锁定。
     * 传 [pinNow]=true 直接锁定。
     * 昵称无效时不写入并返回 null。
     */
    fun record(
        nick: String?,
        role: String,
        purpose: PurposeProfile? = null,
        pinNow: Boolean = false,
    ): Entry? {
        val k = keyOf(nick) ?: return null
        val prev = lookup(nick)
        // Recording A gives seen 1, unpinned. Recording A again gives seen 2, pinned because
        // PIN_AFTER is 2. Recording B next resets seen to 1 with pinned false, so a different role
        // unpins even a pinned entry; purpose plays no part in the count.
        val seen = if (prev != null && prev.role == role) prev.seen + 1 else 1
        val entry = Entry(
            role = role,
            seen = seen,
            pinned = pinNow || seen >= PIN_AFTER,
            ts = System.currentTimeMillis(),
            purpose = purpose,
        )
        // The whole entry is rewritten each time. apply writes to disk asynchronously, but later
        // reads through this SharedPreferences see the new value at once.
        sp.edit().putString(
            k,
            JSONObject()
                .put("role", entry.role)
                .put("seen", entry.seen)
                .put("pinned", entry.pinned)
                .put("ts", entry.ts)
                .put("purpose", PurposeConfigs.profileToJson(entry.purpose))
                .toString(),
        ).apply()
        return entry
    }

    /** 已锁定收方数。 */
    fun pinnedCount(): Int =
        sp.all.values.count { raw ->
            runCatching { JSONObject(raw as String).getBoolean("pinned") }.getOrDefault(false)
        }

    /** 清空全部收方身份记忆。 */
    fun clearAll() {
        sp.edit().clear().apply()
    }

    /**
     * Empty normalized names are rejected so a blank nickname never becomes a key.
     */
    private fun keyOf(nick: String?): String? =
        KbStore.normalizeName(nick)?.takeIf { it.isNotEmpty() }


    companion object {
        private const val TAG = "JEVASSIST"
        private const val PREFS = "jev_role_cache"
        /** 累计几次相邻同名同判 → 置信 + 锁定。 */
        private const val PIN_AFTER = 2
    }
}
