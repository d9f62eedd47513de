/*
 * Immutable snapshot of membership and daily trial counters, which MembershipPrefs persists and
 * rebuilds field by field.
 */
package chat.mowan.core

/** 会员状态快照。 */
data class MembershipStatus(
    val isMember: Boolean,
    val memberId: String,
    val planType: String,
    val expiresAt: Long,
    val remainingDays: Int,
    val trialUsed: Int,
    val trialRemaining: Int,
    val trialLimit: Int,
    val fetchedAt: Long,
) {
    companion object {
        /**
         * Any plan type outside the three listed maps to the generic member label.
         */
        fun planLabel(planType: String): String = when (planType) {
            "monthly" -> "月卡"
            "quarterly" -> "季卡"
            "yearly" -> "年卡"
            else -> "会员"
        }
    }
}
