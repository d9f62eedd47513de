/*
 * Builds the JSON question sets and the state payload that a chat judge receives when it
 * classifies a real-estate agent's conversation. A caller first sends roleQuestion to learn
 * whether the other person is a client, owner or coworker. It then passes that role key to
 * questionsForRole to get a tree of three questions: hidden_concern is a true/false "noul" node,
 * while concern_topic and next_action are "choice" nodes. The noul and choice helpers give every
 * node the same shape: a type, instructions with BACKGROUND_NOTE appended, and criteria.
 * buildState packs the chat snapshot, the relationship and optional background, history and saved
 * names into the payload sent alongside the questions, and relationshipOf and nextActionLabel turn
 * returned keys into Chinese display labels.
 */
package chat.mowan.jev

import chat.mowan.core.ChatSnapshot
import chat.mowan.core.kb.LogEntry
import org.json.JSONArray
import org.json.JSONObject

/**
 * Question sets and the state payload for the jev chat judge.
 *
 * Each question is a JSON node with a "type" ("noul" or "choice"), its
 * "instructions", and the "criteria" for every answer option.
 */
object JevQuestions {

    /** Grounding clause appended to every question's `instructions`. */
    const val BACKGROUND_NOTE = " Facts given in background are provided context, not off-topic."

    // ---- Relationship ----

    val DEFAULT_ROLES = listOf("client", "owner", "coworker")

    /** Role criteria keyed by option. */
    private val ROLE_CRITERIA = linkedMapOf(
        "client" to "A client looking to buy or rent property: asks about listings, quotes, viewings, budget, loans or taxes, and is acting on their own housing need or investment.",
        "owner" to "A property owner whose home you are listing: discusses their own property's asking/net price, the listing mandate, selling timing, viewing arrangements and feedback, or negotiation on the sale of their home.",
        "coworker" to "A real-estate agent or broker at a DIFFERENT agency than yours (any agency/门店 other than your own), or a colleague in your own agency. Decide in two steps: (1) IDENTITY — does the person call themselves an agent/broker, or name their own agency or 门店? If yes, this is a coworker. (2) BEHAVIOR — if there is no self-identification, judge whether the talk is agent-to-agent: internal coordination, cross-store cooperation, sharing or soliciting listings/clients, arranging joint viewings, co-deal cooperation, commission splits, client handover, or other agent-to-agent talk. NOT a coworker when the person is a client who merely mentions another agent while buying or selling property for themselves.",
    )

    /** Chinese role label for a role key; empty for unknown roles. */
    fun relationshipOf(role: String): String = when (role) {
        "client" -> "客户"
        "owner" -> "业主"
        "coworker" -> "同业"
        else -> ""
    }

    /** Chinese display labels for the next_action keys of all three trees. */
    val NEXT_ACTION_LABELS = mapOf(
        "probe_needs" to "追问需求",
        "send_listing" to "发房源",
        "answer_expertise" to "专业解答",
        "quote" to "报价算费",
        "schedule_view" to "约看房",
        "client_maintain" to "维护回访",
        "urge" to "促定",
        "view_feedback" to "反馈带看",
        "price_advice" to "调价建议",
        "offer_negotiation" to "谈客户offer",
        "mandate_push" to "推进委托",
        "access_arrange" to "协调开门",
        "owner_maintain" to "维护关系",
        "objection_handle" to "处理异议",
        "provide_info" to "提供信息",
        "deal_coordinate" to "合作协调",
        "split_confirm" to "确认分工",
        "client_handover" to "客户交接",
        "coworker_maintain" to "保持沟通",
    )

    /**
     * Returns the label from NEXT_ACTION_LABELS, or an empty string when the key is not there, so
     * callers never get null. The map covers all nineteen next_action keys: seven from the client
     * tree, seven from the owner tree and five from the coworker tree.
     */
    fun nextActionLabel(key: String): String = NEXT_ACTION_LABELS[key].orEmpty()

    // ---- Scalars ----

    private fun noul(instructions: String, t: String, f: String): JSONObject =
        JSONObject().apply {
            // The type tells the reader of the node how to read criteria: a noul node has exactly
            // the two keys "true" and "false", while a choice node has one key per option.
            put("type", "noul")
            // BACKGROUND_NOTE begins with a space, so it joins straight after the instruction's
            // final period. Every node built here or in choice carries it, so no question text
            // needs to repeat it.
            put("instructions", instructions + BACKGROUND_NOTE)
            // The true and false texts come from named arguments t and f.
            put("criteria", JSONObject().put("true", t).put("false", f))
        }

    /**
     * Builds a multiple-choice node whose option keys are the map keys and whose descriptions are
     * the map values. The trees pass linkedMapOf, so the options are iterated in the order they
     * are written.
     */
    private fun choice(instructions: String, criteria: Map<String, String>): JSONObject =
        JSONObject().apply {
            put("type", "choice")
            put("instructions", instructions + BACKGROUND_NOTE)
            // Copies each entry into a fresh JSONObject, and because map keys are unique no option
            // overwrites another. An empty map would give an empty criteria object, which
            // roleQuestion never passes because of its ifEmpty fallback.
            put("criteria", JSONObject().apply { criteria.forEach { (k, v) -> put(k, v) } })
        }

    // ---- Who are we talking to ----

    /**
     * Role judge over the whole thread. Options are the known roles among [roles];
     * when none of them is known, all roles are offered.
     */
    fun roleQuestion(roles: Collection<String> = DEFAULT_ROLES): JSONObject {
        // Keeps only the roles that have criteria, in the collection's iteration order, and pairs
        // each with its text; unknown roles are dropped silently. For example, roles ["owner",
        // "agent"] gives one option, owner, because "agent" has no criteria. Roles ["agent"] leave
        // nothing, so ifEmpty falls back to all three roles. Duplicate roles collapse into one
        // entry when toMap builds the map.
        val active = roles.mapNotNull { r -> ROLE_CRITERIA[r]?.let { r to it } }
            .ifEmpty { ROLE_CRITERIA.toList() }
            .toMap()
        // The single choice node is wrapped under the id "role", the same id-to-node shape the
        // role trees use, so one reader can handle both. The instructions end by restricting the
        // judge to the listed options, which matters when active holds fewer than three roles.
        return JSONObject().put(
            "role",
            choice(
                instructions =
                    "Identify who the other person in this conversation is, from the whole thread. This question is about their ROLE relative to you as a real-estate agent, not about how ready they are to transact. The other person is a client when they are looking for property to buy or rent and ask about listings, prices, viewings, loans, taxes or their own budget. The other person is an owner when they are the owner of a property you are listing and talk about that property's asking price, reserve/net price, the listing mandate, when to sell, viewing feedback, or negotiating the sale of their own home. The other person is a coworker when they are a colleague in the same agency or an industry peer: internal coordination, co-deals, client handover, commission splits, or agent-to-agent talk. When the conversation mixes roles, choose the role that matches the LATEST message. " +
                        "OVERRIDING RULE (applies before the per-category descriptions and the latest-message tiebreak): " +
                        "anyone who identifies themselves as a real-estate agent or broker, or names their own agency/门店 " +
                        "(e.g. 我是XX经纪人/中介), is a coworker — even when their wording looks like customer outreach " +
                        "such as asking for contact info or sending an introduction; a client never calls themselves an agent. " +
                        "EXCEPTION: if the person is clearly transacting for THEMSELVES (buying or selling their own " +
                        "property) in the latest messages, classify them as client or owner accordingly even if they " +
                        "mentioned being an agent earlier. " +
                        "You may ONLY choose among the options provided below.",
                criteria = active,
            ),
        )
    }

    // ---- Role-specific trees ----

    /** Pick the question tree for the relationship. */
    fun questionsForRole(role: String): JSONObject = when (role) {
        "owner" -> ownerQuestions()
        "coworker" -> coworkerQuestions()
        else -> clientQuestions() // client is the default
    }

    // client: hidden_concern + concern_topic + next_action.
    private fun clientQuestions(): JSONObject = JSONObject().apply {
        // Sense a deflection or unstated concern hiding in the latest reply.
        put("hidden_concern", noul(
            instructions =
                "Does the client's latest message carry an unstated concern or a real thought they are not saying out loud? " +
                    "Judge from the whole thread, not one sentence in isolation. " +
                    "In property sales, polite deflections like 'I'll think about it', 'let me look around first', " +
                    "'still considering', or 'I'll get back to you' often hide a real objection — " +
                    "the price is too high, the budget is not there yet, they are comparing with another agency, " +
                    "they do not actually decide, or they are not serious.",
            t = "There is an unstated concern: a polite brush-off ('still considering', 'let me look around'), " +
                "fishing for a rock-bottom price, comparing without committing, or an 'I'll contact you' that really means no interest or a budget that cannot stretch.",
            f = "The latest message is a plain, direct statement, question, or arrangement with no hidden objection: " +
                "they clearly name what they want, set a time, ask for a quote, or say a clear yes/no.",
        ))
        // Which distinct concern.
        put("concern_topic", choice(
            instructions =
                "What is the client's main concern or objection right now, judging mainly from the LATEST message " +
                    "and the whole thread? Pick the single strongest concern; do not infer a concern the conversation does not support. " +
                    "Choose concern_none only when the latest message is a direct question or arrangement with no objection — " +
                    "and never when there IS an unstated concern.",
            criteria = linkedMapOf(
                "client_price" to "They think the price is too high, or worry about overpaying / prices falling later.",
                "client_budget" to "Their budget, funding, or eligibility (loan, down payment, purchase qualification) is not in place.",
                "client_compare" to "They are comparing this property or agency with other options and have not committed.",
                "client_trust" to "They do not fully trust the agent, the listing information, or the developer.",
                "client_timing" to "Timing is undecided: policy changes, family sign-off, or waiting for the right moment.",
                "client_need" to "Their own need (district, layout, purpose) is still unclear.",
                "concern_none" to "No real concern in the latest message — a direct question, request, or arrangement.",
            ),
        ))
        // What to do next; keys are labelled in NEXT_ACTION_LABELS.
        put("next_action", choice(
            instructions =
                "What type of action should your next message take? " +
                    "Choose only the action type, not whether to message immediately. " +
                    "Probe first while needs are unclear; send concrete listings or quotes only once the direction is clear; " +
                    "create urgency only near closing.",
            criteria = linkedMapOf(
                "probe_needs" to "Ask about budget, district, layout, decision maker, and timing; do not push listings yet.",
                "send_listing" to "Send 1-3 concrete matched listings for them to choose from.",
                "answer_expertise" to "Answer a professional question: loan, tax, policy, school district, metro, or neighborhood.",
                "quote" to "Give a price breakdown, tax, or monthly-payment calculation.",
                "schedule_view" to "Book a viewing time and arrange a tour.",
                "client_maintain" to "Keep the relationship warm with a light follow-up; do not push yet.",
                "urge" to "Create urgency: another buyer is also looking at this unit, the landlord may close soon, or similar units are scarce — only when the conversation supports it.",
            ),
        ))
    }

    // owner: the same three questions, aimed at the owner relationship.
    private fun ownerQuestions(): JSONObject = JSONObject().apply {
        // Sense an unstated concern behind the owner's reply.
        put("hidden_concern", noul(
            instructions =
                "Does the property owner's latest message carry an unstated concern or a real opinion they are not saying directly? " +
                    "Judge from the whole thread. Owners often hide that they think your suggested price is too low, " +
                    "that they are already talking to other agencies, that they do not yet trust you with the mandate, " +
                    "that they are in no hurry to sell, or that they doubt the viewing feedback you gave.",
            t = "There is an unstated concern: they politely reject the price advice, are vague about signing the mandate, " +
                "mention 'other agents', keep saying 'not in a hurry', or react coldly to viewing feedback.",
            f = "The latest message is a plain, direct statement, instruction, question, or arrangement with no hidden " +
                "objection — they clearly agree to a price, a viewing time, or ask a direct question.",
        ))
        // Which owner concern.
        put("concern_topic", choice(
            instructions =
                "What is the property owner's main concern or objection right now, judging mainly from the LATEST message " +
                    "and the whole thread? Pick the single strongest concern; do not invent one. " +
                    "Choose concern_none only for a direct instruction or agreement — " +
                    "and never when there IS an unstated concern.",
            criteria = linkedMapOf(
                "owner_price" to "Their price expectation is above market level, or they reject the suggested price.",
                "owner_market" to "They worry about selling too cheap / prices moving, and hesitate on timing because of market direction.",
                "owner_trust" to "They do not fully trust the agent, the service, or the mandate terms.",
                "owner_agency" to "They are comparing with, or already talking to, other agencies.",
                "owner_timing" to "Selling timing or their fund/relocation arrangements are not settled.",
                "owner_urgency" to "They are in no rush to sell and are unmotivated or slow to cooperate.",
                "owner_feedback" to "They have questions or doubts about viewing feedback or buyer interest.",
                "concern_none" to "No real concern in the latest message — a direct instruction, question, or agreement.",
            ),
        ))
        // Next action toward the owner.
        put("next_action", choice(
            instructions =
                "What type of action should your next message to the owner take? " +
                    "Choose only the action type. Report viewing and market facts honestly; advise on price with evidence; " +
                    "push the mandate only when trust is established.",
            criteria = linkedMapOf(
                "view_feedback" to "Report recent viewings, buyer reactions, and market comparables.",
                "price_advice" to "Advise on listing or adjusted price with concrete evidence.",
                "offer_negotiation" to "Relay a buyer's offer and negotiate price or terms.",
                "mandate_push" to "Advance or renew the listing mandate agreement.",
                "access_arrange" to "Coordinate viewing access, keys, and timing.",
                "owner_maintain" to "Keep the relationship warm with a light update; no hard push.",
                "objection_handle" to "Address distrust or an objection directly, with facts or a small concession.",
            ),
        ))
    }

    // coworker: the same three questions, aimed at a colleague.
    private fun coworkerQuestions(): JSONObject = JSONObject().apply {
        // The coworker tree keeps the same three question ids as the client and owner trees.
        // Whatever reads the judge's answers can therefore use one set of keys, whichever tree was
        // sent.
        put("hidden_concern", noul(
            instructions =
                "Does your colleague's latest message hide a real concern they are not saying directly? " +
                    "Agent-to-agent, people may hide disagreement over division of work or client ownership, " +
                    "reluctance to cooperate, doubts about the client or listing quality, or scheduling friction.",
            t = "There is an unstated concern: vague replies to a cooperation request, avoidance of the division or " +
                "ownership topic, or cold feet on an agreed co-deal.",
            f = "The latest message is a plain, direct coordination, answer, or arrangement with no hidden objection.",
        ))
        // Like the other trees, concern_topic keeps the shared concern_none option. Here it offers
        // only four coworker_ concerns and judges mainly from the latest message.
        put("concern_topic", choice(
            instructions =
                "What is the main issue in this colleague conversation right now, judging mainly from the LATEST message? " +
                    "Pick the single strongest issue. Choose concern_none only when coordination is straightforward — " +
                    "and never when there IS an unstated concern.",
            criteria = linkedMapOf(
                "coworker_info" to "Listing or client information is unclear or incomplete.",
                "coworker_split" to "Disagreement or ambiguity over division of work or cooperation rules.",
                "coworker_handover" to "Problems with client, key, or document handover.",
                "coworker_schedule" to "Scheduling or access coordination problems.",
                "concern_none" to "No real concern — straightforward coordination or an answer.",
            ),
        ))
        // All five option keys have labels in NEXT_ACTION_LABELS. Unlike the client and owner
        // trees, the instructions give no guidance on when each action fits.
        put("next_action", choice(
            instructions = "What type of action should your next message to this colleague take?",
            criteria = linkedMapOf(
                "provide_info" to "Provide the requested listing, client, or market information.",
                "deal_coordinate" to "Coordinate the co-deal: tasks, timing, and viewings.",
                "split_confirm" to "Confirm division of work and cooperation rules explicitly.",
                "client_handover" to "Complete client, key, or document handover.",
                "coworker_maintain" to "Keep the cooperation warm; a light touch, no push.",
            ),
        ))
    }

    // ---- State payload ----

    /** State payload: last 10 messages as {from,text}, plus optional background and history. */
    fun buildState(
        snapshot: ChatSnapshot,
        relationship: String,
        background: String = "",
        history: List<LogEntry> = emptyList(),
        savedName: String? = null,
        savedAliases: List<String> = emptyList(),
    ): JSONObject {
        // Only the recent conversation goes into chat.messages; older context can travel
        // separately through history, which this method does not trim.
        val msgs = JSONArray()
        // takeLast returns the whole list when it holds ten or fewer messages. When there are none
        // it returns an empty list, which gives an empty messages array.
        snapshot.messages.takeLast(10).forEach {
            // side and text are put as given, so from carries whatever side values the snapshot
            // uses.
            msgs.put(JSONObject().put("from", it.side).put("text", it.text))
        }
        // relationship is stored exactly as passed and is not checked against the role keys.
        // latest_from reads the last message of the full list, which is also the last of the ten
        // kept, and falls back to "other" when there are no messages.
        val chat = JSONObject()
            .put("relationship", relationship)
            .apply {
                // app and other_name are added only when non-blank, and they are trimmed.
                // Otherwise the key is left out rather than written as an empty string.
                snapshot.app?.takeIf { it.isNotBlank() }?.let { put("app", it.trim()) }
                // The alias list below is compared against this same trimmed title, so the current
                // name never appears twice. For example, savedName " A ", savedAliases ["A", "",
                // "B"] and title "B" trim to ["A", "A", "", "B"], lose the blank and "B", and
                // dedupe to ["A"]. If nothing survives, other_name_aliases is omitted, and when
                // title is null no alias is excluded.
                snapshot.title?.takeIf { it.isNotBlank() }?.let { put("other_name", it.trim()) }
                // Saved name and aliases, without blanks and without the current title.
                (listOfNotNull(savedName) + savedAliases)
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && it != snapshot.title?.trim() }
                    .distinct()
                    .takeIf { it.isNotEmpty() }
                    ?.let { put("other_name_aliases", JSONArray(it)) }
            }
            .put("messages", msgs)
            .put("latest_from", snapshot.messages.lastOrNull()?.side ?: "other")
        // The payload always has chat. Background and history are top-level siblings of chat,
        // added only when present.
        return JSONObject().put("chat", chat).apply {
            // isNotBlank skips a background that is only whitespace, but a non-blank background is
            // stored untrimmed.
            if (background.isNotBlank()) put("background", background)
            if (history.isNotEmpty()) {
                // Every history entry goes in, with no cap like the ten applied to messages.
                val h = JSONArray()
                // Entries use the same {from, text} shape as chat.messages, taken from each
                // LogEntry's side and text.
                history.forEach { h.put(JSONObject().put("from", it.side).put("text", it.text)) }
                put("history", h)
            }
        }
    }
}
