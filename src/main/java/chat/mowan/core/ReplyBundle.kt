package chat.mowan.core

/** 候选回复，得分高者在前。 */
data class ReplyBundle(
    val replies: List<RankedReply>,
)
