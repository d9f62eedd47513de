/*
 * Stores tokens and the last membership status snapshot in one private SharedPreferences file,
 * writing each group in a single apply() edit. Token properties can be read from outside but are
 * written only through saveTokens or removed through clearTokens. Status is written whole by
 * saveStatus or partly by patchTrial. cachedStatus rebuilds the snapshot only when a fetch time is
 * recorded.
 */
package chat.mowan.core

import android.content.Context
import android.content.SharedPreferences

/** 会员/厂商账户体系的本地缓存：令牌 + 上次状态快照。 */
class MembershipPrefs(context: Context) {

    companion object {
        const val PREFS_NAME = "mowan_membership"
        /**
         * Fallback limit, used when the server sends a non-positive limit or nothing is cached.
         */
        const val DEFAULT_DAILY_LIMIT = 10

        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_ACCESS_EXPIRES_AT = "access_expires_at"

        private const val KEY_IS_MEMBER = "is_member"
        private const val KEY_MEMBER_ID = "member_id"
        private const val KEY_PLAN_TYPE = "plan_type"
        private const val KEY_EXPIRES_AT = "member_expires_at"
        private const val KEY_REMAINING_DAYS = "remaining_days"

        private const val KEY_TRIAL_USED = "trial_used_today"
        private const val KEY_TRIAL_REMAINING = "trial_remaining"
        private const val KEY_TRIAL_LIMIT = "trial_daily_limit"
        private const val KEY_STATUS_FETCHED_AT = "status_fetched_at"
    }

    private val sp: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var accessToken: String?
        get() = sp.getString(KEY_ACCESS_TOKEN, null)
        private set(v) = sp.edit().putString(KEY_ACCESS_TOKEN, v).apply()

    var refreshToken: String?
        get() = sp.getString(KEY_REFRESH_TOKEN, null)
        private set(v) = sp.edit().putString(KEY_REFRESH_TOKEN, v).apply()

    var accessExpiresAt: Long
        get() = sp.getLong(KEY_ACCESS_EXPIRES_AT, 0L)
        private set(v) = sp.edit().putLong(KEY_ACCESS_EXPIRES_AT, v).apply()

    fun saveTokens(access: String, refresh: String, expiresInSeconds: Int) {
        sp.edit()
            .putString(KEY_ACCESS_TOKEN, access)
            .putString(KEY_REFRESH_TOKEN, refresh)
            .putLong(KEY_ACCESS_EXPIRES_AT, System.currentTimeMillis() + expiresInSeconds * 1000L)
            .apply()
    }

    fun clearTokens() {
        sp.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_ACCESS_EXPIRES_AT)
            .apply()
    }

    fun saveStatus(status: MembershipStatus) {
        sp.edit()
            .putBoolean(KEY_IS_MEMBER, status.isMember)
            .putString(KEY_MEMBER_ID, status.memberId)
            .putString(KEY_PLAN_TYPE, status.planType)
            .putLong(KEY_EXPIRES_AT, status.expiresAt)
            .putInt(KEY_REMAINING_DAYS, status.remainingDays)
            .putInt(KEY_TRIAL_USED, status.trialUsed)
            .putInt(KEY_TRIAL_REMAINING, status.trialRemaining)
            .putInt(KEY_TRIAL_LIMIT, status.trialLimit)
            .putLong(KEY_STATUS_FETCHED_AT, status.fetchedAt)
            .apply()
    }

    fun cachedStatus(): MembershipStatus? {
        // A zero fetch time means no snapshot was saved, so null is returned instead of a snapshot
        // built from defaults.
        if (sp.getLong(KEY_STATUS_FETCHED_AT, 0L) == 0L) return null
        return MembershipStatus(
            isMember = sp.getBoolean(KEY_IS_MEMBER, false),
            memberId = sp.getString(KEY_MEMBER_ID, "") ?: "",
            planType = sp.getString(KEY_PLAN_TYPE, "") ?: "",
            expiresAt = sp.getLong(KEY_EXPIRES_AT, 0L),
            remainingDays = sp.getInt(KEY_REMAINING_DAYS, 0),
            trialUsed = sp.getInt(KEY_TRIAL_USED, 0),
            trialRemaining = sp.getInt(KEY_TRIAL_REMAINING, DEFAULT_DAILY_LIMIT),
            trialLimit = sp.getInt(KEY_TRIAL_LIMIT, DEFAULT_DAILY_LIMIT),
            fetchedAt = sp.getLong(KEY_STATUS_FETCHED_AT, 0L),
        )
    }

    /** 用 consume 返回值就地更新试用额度（并标记为非会员）。 */
    fun patchTrial(remaining: Int, dailyLimit: Int) {
        // A non-positive limit falls back to DEFAULT_DAILY_LIMIT.
        val limit = dailyLimit.takeIf { it > 0 } ?: DEFAULT_DAILY_LIMIT
        sp.edit()
            .putBoolean(KEY_IS_MEMBER, false)
            .putString(KEY_MEMBER_ID, "")
            .putString(KEY_PLAN_TYPE, "")
            .putLong(KEY_EXPIRES_AT, 0L)
            .putInt(KEY_REMAINING_DAYS, 0)
            .putInt(KEY_TRIAL_REMAINING, remaining.coerceAtLeast(0))
            .putInt(KEY_TRIAL_USED, (limit - remaining).coerceAtLeast(0))
            .putInt(KEY_TRIAL_LIMIT, limit)
            .putLong(KEY_STATUS_FETCHED_AT, System.currentTimeMillis())
            .apply()
    }
}
