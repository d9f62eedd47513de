/*
 * Carries an activation's member ID, plan, expiry time and remaining days.
 */
package chat.mowan.jev

data class ActivateResult(
    val memberId: String,
    val planType: String,
    val expiresAt: Long,
    val remainingDays: Int,
)
