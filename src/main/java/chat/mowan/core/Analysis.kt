package chat.mowan.core

/** 一次评估的结果；skippedReason 非空表示判断失败。 */
data class Analysis(
    val summary: String?,
    val hiddenConcernHitRate: Double?,
    val concernPred: Choice?,
    val actionPred: Choice?,
    val sourceMessages: List<Msg>,
    val latencyMs: Long,
    val skippedReason: String? = null,
    val choice: Choice? = null,
    val replies: List<RankedReply> = emptyList(),
)
