/*
 * Asks a judging endpoint questions about a chat snapshot and turns its JSON answers into a role
 * Choice or an Analysis. identifyRole and judge both call postDecisions, which builds the request
 * state from the snapshot, relationship and optional context, then calls send to POST it and
 * extract the "answers" object. If background or history was included and the endpoint returns a
 * 4xx status, postDecisions retries once with only the saved name and aliases. parseChoice turns
 * each answer object into a Choice, and identifyRole also maps role codes onto the allowed list.
 */
package chat.mowan.jev

import android.util.Log

import chat.mowan.core.Analysis
import chat.mowan.core.ChatSnapshot
import chat.mowan.core.Choice
import chat.mowan.core.Prefs
import chat.mowan.core.config.RoleCodes
import chat.mowan.core.kb.ChatContext
import chat.mowan.core.kb.LogEntry

import org.json.JSONObject

/** JEVASSIST 判断接口客户端:识别角色,并给出隐藏顾虑、关注话题与下一步动作。 */
class JudgeClient(
    private val prefs: Prefs,
    private val tokenProvider: (() -> String?)? = null
) {

    companion object {
        private const val TAG = "JEVASSIST"
    }

    /** 让模型根据对话判断用户角色；结果归一到 [roles] 允许集合（缺省为默认角色表）。 */
    fun identifyRole(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null,
        roles: List<String>? = null
    ): Choice {
        // The same list builds the question and normalizes the reply, so the model is asked for
        // exactly the codes that are later accepted.
        val allowed = roles ?: JevQuestions.DEFAULT_ROLES
        val answers = postDecisions(snapshot, relationship, ctx, JevQuestions.roleQuestion(allowed))
        // A missing "role" answer throws instead of returning an empty choice, and this method
        // does not catch request failures either, so callers must handle exceptions.
        val choice = parseChoice(answers.optJSONObject("role"))
            ?: throw ApiException(Route.JUDGE, null, "判断接口未返回角色答案")

        return normalizeRoleChoice(choice, allowed)
    }

    /** 模型输出的角色码统一按允许集合归一，无法归一的丢弃；
     *  选项本身无法归一时取概率最高的角色。 */
    private fun normalizeRoleChoice(raw: Choice, allowed: List<String>): Choice {
        val probs = mutableMapOf<String, Double>()
        for ((code, prob) in raw.probabilities) {
            // Codes that do not normalize are dropped, and raw codes that collapse to the same key
            // keep the higher value: 0.3 and 0.6 for one key give 0.6.
            val key = RoleCodes.normalize(code, allowed) ?: continue
            probs[key] = maxOf(probs[key] ?: 0.0, prob)
        }
        val normalizedChoice = RoleCodes.normalize(raw.choice, allowed)
        return when {
            normalizedChoice != null -> Choice(normalizedChoice, raw.confidence, probs)
            // If the chosen code itself does not normalize, the most probable kept key becomes the
            // choice and its probability becomes the confidence. If nothing normalizes, the result
            // is a blank choice with 0.0.
            probs.isNotEmpty() -> {
                val best = probs.maxBy { it.value }.key
                Choice(best, probs[best] ?: 0.0, probs)
            }
            else -> Choice("", 0.0, emptyMap())
        }
    }

    /** 按角色向判断接口提问,返回结构化答案;请求失败时返回带失败原因的空结果。 */
    fun judge(
        role: String,
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext? = null
    ): Analysis {
        // The start time is taken before the request, so latencyMs includes any fallback retry on
        // both the success path and the failure path.
        val start = System.currentTimeMillis()
        try {
            val answers = postDecisions(
                snapshot,
                relationship,
                ctx,
                JevQuestions.questionsForRole(role)
            )
            return Analysis(
                summary = null,
                hiddenConcernHitRate = answers.optJSONObject("hidden_concern")?.optDouble("noul"),
                concernPred = parseChoice(answers.optJSONObject("concern_topic")),
                actionPred = parseChoice(answers.optJSONObject("next_action")),
                sourceMessages = emptyList(),
                latencyMs = System.currentTimeMillis() - start
            )
        } catch (e: Exception) {
            // Every exception is swallowed here, including a failed retry, and its message is
            // reported as skippedReason instead.
            Log.w(TAG, "judge failed: ${e.message}")
            return Analysis(
                summary = null,
                hiddenConcernHitRate = null,
                concernPred = null,
                actionPred = null,
                sourceMessages = emptyList(),
                latencyMs = System.currentTimeMillis() - start,
                skippedReason = e.message ?: "判断接口请求失败"
            )
        }
    }

    /** 姓名/别名与背景、历史一并发给判断接口;
     *  携带背景/历史时若判断接口返回 4xx,退化为只传姓名/别名重试一次。 */
    private fun postDecisions(
        snapshot: ChatSnapshot,
        relationship: String,
        ctx: ChatContext?,
        questions: JSONObject
    ): JSONObject {
        val background = ctx?.background(relationship) ?: ""
        val history = ctx?.history ?: emptyList()
        // A retry only differs from the first request when there is non-blank background or at
        // least one history entry.
        val includesRag = !(background.isBlank() && history.isEmpty())
        val contactId = ctx?.contact?.id
        return try {
            send(postDecisionsState(snapshot, relationship, background, history, ctx), questions, contactId)
        } catch (e: ApiException) {
            // Errors outside 400–499, and any error when no background or history was sent, are
            // rethrown. The plain retry runs at most once, and its own failure propagates.
            if (!includesRag || e.status !in 400..499) throw e
            Log.w(TAG, "judge HTTP ${e.status} with background/history; retrying plain")
            send(
                JevQuestions.buildState(
                    snapshot,
                    relationship,
                    savedName = ctx?.contact?.name,
                    savedAliases = ctx?.contact?.aliases.orEmpty()
                ),
                questions,
                contactId
            )
        }
    }

    private fun postDecisionsState(
        snapshot: ChatSnapshot,
        relationship: String,
        background: String,
        history: List<LogEntry>,
        ctx: ChatContext?
    ): JSONObject =
        JevQuestions.buildState(
            snapshot,
            relationship,
            background,
            history,
            ctx?.contact?.name,
            ctx?.contact?.aliases.orEmpty()
        )

    /** 把问题式决策 POST 到判断接口:经后端代理时用访问令牌且外层是 {code,data};
     *  直连时用判断密钥,头由 [HttpJson.headersFor] 按端点填入。 */
    private fun send(state: JSONObject, questions: JSONObject, contactId: String?): JSONObject {
        val proxy = prefs.llmViaBackend
        val endpoint = prefs.judgeEndpoint()
        val body = JSONObject()
            .put("model", prefs.judgeModel)
            .put("state", state)
            .put("questions", questions)
        // contactId is sent only when it is non-blank.
        if (!contactId.isNullOrBlank()) {
            body.put("contactId", contactId)
        }
        // A response without "answers" becomes an empty object, so the callers' optJSONObject
        // lookups return null instead of throwing.
        return HttpJson.postModel(proxy, endpoint, prefs.judgeKey, tokenProvider, body, Route.JUDGE)
            .optJSONObject("answers") ?: JSONObject()
    }

    private fun parseChoice(o: JSONObject?): Choice? =
        o?.let {
            val probs = mutableMapOf<String, Double>()
            val obj = it.optJSONObject("probabilities")
            // Probabilities are read with optDouble, so a non-numeric entry is stored as NaN.
            obj?.keys()?.forEach { key -> probs[key] = obj.optDouble(key) }
            Choice(it.optString("choice"), it.optDouble("confidence", 0.0), probs)
        }
}
