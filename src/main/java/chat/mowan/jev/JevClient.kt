/*
 * Delegates role identification and judging to one client and reply drafting to another. analyze
 * chains them: the role picked by identifyRole is passed to judge and then to draftReplies, so the
 * three calls must run in that order.
 */
package chat.mowan.jev

import chat.mowan.core.Analysis
import chat.mowan.core.ChatSnapshot
import chat.mowan.core.Choice
import chat.mowan.core.Prefs
import chat.mowan.core.RankedReply
import chat.mowan.core.ReplyBundle
import chat.mowan.core.kb.ChatContext

/**
 * 魔弯接入层门面：拆开 [JudgeClient]（定角 + 分析）与 [ReplyClient]（出回复候选）两条
 * 调用链，供上层调用方直接使用。这里**不含任何网络/截图逻辑**，只接“页面快照 + 关系 + 角色”，
 * 出分析结果 + 定角 + 候选回复。
 *
 * 分两个入口：
 * - [draftReplies] —— 捷径：按已定的角色 + 关系出草稿，可不先判分，让用户先看到话。
 * - [analyze] —— 完整评估：定角 → 分析 → 据定角出候选回复。
 */
class JevClient(
    prefs: Prefs,
    tokenProvider: (() -> String)? = null,
) {
    /**
     * Both clients are built from the same prefs and optional token provider.
     */
    private val judge = JudgeClient(prefs, tokenProvider)
    private val reply = ReplyClient(prefs, tokenProvider)

    /** 识别角色：根据聊天快照、关系返回 [Choice]。 */
    fun identifyRole(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
        roles: List<String>? = null,
    ): Choice = judge.identifyRole(snapshot, relationship, ctx, roles)

    /** 评分分析：根据聊天快照、定角、关系输出 [Analysis]。 */
    fun judge(
        role: String,
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
    ): Analysis = judge.judge(role, snapshot, relationship, ctx)

    /**
     * 回复生成：交给 [ReplyClient.draft] 出候选回复。
     *
     * [prompt] 为 null（如手动草稿、第三方自动调用）时不附带额外的提示上下文。
     */
    fun draftReplies(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
        role: String = "",
        prompt: ReplyPromptContext? = null,
    ): ReplyBundle = reply.draft(snapshot, relationship, ctx, role, prompt)

    /**
     * 首回输出：无聊天记录时交给 [ReplyClient.startConversation] 出首回候选。
     */
    fun startConversation(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
        role: String = "",
        prompt: ReplyPromptContext? = null,
    ): ReplyBundle = reply.startConversation(snapshot, relationship, ctx, role, prompt)

    /**
     * 完整评估：定角 → 评分分析 → 回复生成。
     *
     * 分析出错时直接返回；回复生成失败时候选为空，分析结果照常返回。
     */
    fun analyze(snapshot: ChatSnapshot, relationship: String, ctx: ChatContext? = null): Analysis {
        val roleChoice = identifyRole(snapshot, relationship, ctx)
        // The choice field of the judged result is replaced with the full Choice from
        // identifyRole.
        val judged = judge(roleChoice.choice, snapshot, relationship, ctx).copy(choice = roleChoice)
        // A non-null skippedReason returns before drafting, so the result keeps whatever replies
        // judge put on it.
        if (judged.skippedReason != null) return judged
        // Only Exception subtypes are caught here, so an Error from drafting still propagates.
        val replies: List<RankedReply> = try {
            draftReplies(snapshot, relationship, ctx, role = roleChoice.choice).replies
        } catch (e: Exception) {
            // Any drafting failure is dropped without logging, leaving an empty candidate list.
            emptyList()
        }
        // If drafting throws, the caller still gets the judged analysis and role choice, with an
        // empty replies list.
        return judged.copy(replies = replies)
    }
}
