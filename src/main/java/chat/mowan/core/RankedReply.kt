package chat.mowan.core

/** 一条候选回复及其得分。 */
data class RankedReply(
    val text: String,
    val score: Double,
)
