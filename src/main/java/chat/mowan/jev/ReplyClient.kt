/*
 * Asks the reply model for candidate replies. draft and startConversation differ only in the mode
 * string, "draft" or "start", that send puts in the request. send builds the conversation state
 * from the snapshot and the optional knowledge context, adds the model, role and instructions
 * text, and posts through HttpJson.postModel. Prefs decides whether that post goes through the
 * backend proxy or to the direct URL with its key. The "replies" array that comes back becomes a
 * ReplyBundle sorted best first.
 */
package chat.mowan.jev

import chat.mowan.core.ChatSnapshot
import chat.mowan.core.Prefs
import chat.mowan.core.RankedReply
import chat.mowan.core.ReplyBundle
import chat.mowan.core.kb.ChatContext
import org.json.JSONArray
import org.json.JSONObject

/** 回复接口客户端：按对话、角色与提示上下文出候选回复，得分高者在前。 */
class ReplyClient(
    private val prefs: Prefs,
    private val tokenProvider: (() -> String?)? = null
) {

    /** 按已有对话出回复草稿。 */
    fun draft(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
        role: String = "",
        prompt: ReplyPromptContext? = null
    ): ReplyBundle = send("draft", snapshot, relationship, ctx, role, prompt)

    /** 无聊天记录时出首回候选。 */
    fun startConversation(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
        role: String = "",
        prompt: ReplyPromptContext? = null
    ): ReplyBundle = send("start", snapshot, relationship, ctx, role, prompt)

    /** 与判断接口相同：经后端代理时用访问令牌且外层是 {code,data}；直连时用回复密钥。 */
    private fun send(
        mode: String,
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext?,
        role: String,
        prompt: ReplyPromptContext?
    ): ReplyBundle {
        // With no ctx, this passes an empty background and history, no contact name and no
        // aliases. The background keeps only notes that are always on or tagged with this
        // relationship.
        val state = JevQuestions.buildState(
            snapshot,
            relationship,
            ctx?.background(relationship) ?: "",
            ctx?.history ?: emptyList(),
            ctx?.contact?.name,
            ctx?.contact?.aliases.orEmpty()
        )
        // When there is no prompt, instructions is sent as an empty string, never left out.
        val body = JSONObject()
            .put("model", prefs.replyModel)
            .put("state", state)
            .put("role", role)
            .put("mode", mode)
            .put("instructions", prompt?.let { instructions(it) } ?: "")
        // In proxy mode this returns the envelope's data; in direct mode it returns the whole
        // reply. Either way "replies" is read from the result.
        val data = HttpJson.postModel(
            prefs.llmViaBackend, prefs.replyEndpoint(), prefs.replyKey, tokenProvider, body, Route.REPLY
        )
        // A missing array gives an empty bundle, not an error.
        val arr = data.optJSONArray("replies") ?: JSONArray()
        // Entries that are not objects are dropped, a missing score counts as 0.0, and blank texts
        // are removed. Sorting is stable, so scores 0.2, 0.9, 0.9 come out as the two 0.9 replies
        // in server order, then 0.2.
        val replies = (0 until arr.length())
            .mapNotNull { arr.optJSONObject(it) }
            .map { RankedReply(it.optString("text"), it.optDouble("score", 0.0)) }
            .filter { it.text.isNotBlank() }
            .sortedByDescending { it.score }
        return ReplyBundle(replies)
    }

    /** 把提示上下文写成回复接口的 instructions：用途、身份、目标、红线、阶段要点与话术、语气。 */
    private fun instructions(p: ReplyPromptContext): String = buildList {
        // Each part is added only when it has content, in a fixed order, and the parts are joined
        // one per line.
        if (p.purposeSummary.isNotBlank()) add("用途：${p.purposeSummary}")
        if (p.roleLabel.isNotBlank()) add("对方身份：${p.roleLabel}")
        p.roleStrategy?.goal?.takeIf { it.isNotBlank() }?.let { add("目标：$it") }
        // Role red lines come before global ones: ["a"] and ["b"] give "红线：a；b".
        val redLines = p.roleStrategy?.redLines.orEmpty() + p.globalRedLines
        if (redLines.isNotEmpty()) add("红线：" + redLines.joinToString("；"))
        // Each stage's template lines follow directly after that stage's key-point line.
        p.roleStrategy?.stages.orEmpty().forEach { stage ->
            add("阶段「${stage.name}」要点：" + stage.keyPoints.joinToString("、"))
            stage.templates.forEach { add("话术（${it.scene}）：${it.script}") }
        }
        if (p.tones.isNotEmpty()) add("语气：" + p.tones.joinToString("、"))
    }.joinToString("\n")
}
