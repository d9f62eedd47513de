/*
 * Runs JevClient against a StubServer, through the membership proxy and once directly with a key,
 * covering role identification, judgement, drafted and opening replies and the combined analyze
 * call. The client gets its access token from the lambda passed to it, here
 * MembershipManager.ensureAccessToken, and most calls run inside withLlmCall. The tests compare
 * the result of routesDuring with lists of server paths to count retries and token renewals.
 * Expected values follow from how the stub answers: judge options win by shared words, and reply
 * scores follow tone position.
 */
package chat.mowan.jev

import chat.mowan.TestSupport
import chat.mowan.TestSupport.routesDuring
import chat.mowan.core.ChatSnapshot
import chat.mowan.core.MembershipManager
import chat.mowan.core.Msg
import chat.mowan.core.Prefs
import chat.mowan.core.config.PurposeConfigs
import chat.mowan.core.config.PurposeProfile
import chat.mowan.core.config.StrategyLibraries
import chat.mowan.core.kb.ChatContext
import chat.mowan.core.kb.Contact
import chat.mowan.core.kb.Note
import chat.mowan.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JevClientTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and device
     * state, closed in stop.
     */
    private val server: StubServer = TestSupport.server()
    private val prefs = Prefs(TestSupport.app())
    private val membership = MembershipManager(TestSupport.app())
    private val jev = JevClient(prefs) { membership.ensureAccessToken() }
    private val buyer = ChatSnapshot(
        "WeChat", "Mr Li",
        listOf(
            Msg("me", "Hi, this is Wang from the agency."),
            Msg("other", "Hello, looking for listings within my budget. Can we book viewings this weekend? What about loans and taxes?"),
        ),
    )

    @After
    fun stop() = server.close()

    @Test
    fun judgesTheRoleAndTheRolesTree() {
        val role = membership.withLlmCall { jev.identifyRole(buyer, "客户") }
        assertEquals("client", role.choice)
        // The stub scores only the criteria it receives, so the keys seen here show the client
        // sent just the two listed roles.
        val limited = membership.withLlmCall { jev.identifyRole(buyer, "客户", roles = listOf("owner", "coworker")) }
        assertEquals(setOf("owner", "coworker"), limited.probabilities.keys)
        assertTrue(limited.choice in limited.probabilities.keys)

        val analysis = membership.withLlmCall { jev.judge("client", buyer, "客户") }
        assertNull(analysis.skippedReason)
        assertTrue(analysis.hiddenConcernHitRate!! in 0.0..1.0)
        assertTrue(analysis.concernPred!!.probabilities.keys.all { it.startsWith("client_") || it == "concern_none" })
        assertEquals("probe_needs", analysis.actionPred?.choice)

        // Judges one message from the other side and returns its hidden-concern rate.
        fun concern(text: String) = membership.withLlmCall {
            jev.judge("client", ChatSnapshot("WeChat", "Mr Li", listOf(Msg("other", text))), "客户")
        }.hiddenConcernHitRate!!
        // These texts stand or fall by the words of four or more letters they share with the
        // bundled criteria, since that is all the stub compares.
        val brushOff = "Still considering; let me look around first, I'll contact you. " +
            "The price seems high and I'm comparing with another agency."
        assertTrue(concern(brushOff) > 0.5)
        assertTrue(concern("Please send me a quote and set a time for a viewing on Saturday; yes, I clearly want the unit.") < 0.5)
    }

    @Test
    fun aRefusedBackgroundIsDroppedForOneRetry() {
        // The note is 18,000 characters, far over the stub's 16 KiB body limit, so the first judge
        // request is refused. The client then retries once without the background, as the two
        // judge routes and the missing "background" key show.
        val notes = listOf(Note("n1", "小区资料", "楼龄、物业与学区。".repeat(2_000), alwaysOn = true))
        val ctx = ChatContext(Contact("c1", "Li Lei", listOf("Mr Li", "老李")), notes)
        membership.ensureAccessToken()
        val routes = server.routesDuring {
            assertEquals("client", membership.withLlmCall { jev.identifyRole(buyer, "客户", ctx) }.choice)
        }
        assertEquals(listOf("/llm/judge", "/llm/judge"), routes)
        val chat = server.lastLlmRequest!!.getJSONObject("state").getJSONObject("chat")
        // The snapshot's name "Mr Li" is not repeated as an alias, while the contact's saved name
        // "Li Lei" joins its other alias.
        assertEquals("""["Li Lei","老李"]""", chat.getJSONArray("other_name_aliases").toString())
        assertTrue(!server.lastLlmRequest!!.getJSONObject("state").has("background"))
    }

    @Test
    fun withoutATokenNothingIsSentAndAJudgeFailureIsReported() {
        // No token supplier: identifyRole throws and judge returns a skippedReason instead, and
        // neither call reaches the server.
        val noToken = JevClient(prefs)
        val routes = server.routesDuring {
            assertThrows(ApiException::class.java) { noToken.identifyRole(buyer, "客户") }
            assertEquals("判断接口 请求失败：模型代理缺少访问令牌", noToken.judge("client", buyer, "客户").skippedReason)
        }
        assertEquals(emptyList<String>(), routes)
    }

    @Test
    fun aRevokedTokenIsRenewedOnceInsideWithLlmCall() {
        membership.ensureAccessToken()
        // Only access tokens are revoked. Inside withLlmCall the first judge gets 401, a token is
        // fetched again via /auth/token, and the call is repeated once.
        server.revokeTokens()
        val routes = server.routesDuring { membership.withLlmCall { jev.identifyRole(buyer, "客户") } }
        assertEquals(listOf("/llm/judge", "/auth/token", "/llm/judge"), routes)
    }

    @Test
    fun draftsRankedRepliesFromThePromptContext() {
        val app = TestSupport.app()
        val config = PurposeConfigs.load(app)
        val library = StrategyLibraries.loadRealestate(app)
        val profile = PurposeProfile("sales", "realestate", mapOf("deal" to "sale"))
        // Built from the bundled config and the realestate strategy; the loop below checks that
        // each part reaches the instructions text.
        val prompt = ReplyPromptContext(
            purposeSummary = profile.summary(config),
            roleLabel = config.roles.getValue("client").label,
            roleStrategy = library.roles["client"],
            globalRedLines = library.redLines,
            tones = profile.toneSet(config)!!.tones,
        )
        val bundle = membership.withLlmCall { jev.draftReplies(buyer, "客户", role = "client", prompt = prompt) }
        // The stub writes one reply per tone on the instructions' 语气 line and scores tone i of n
        // as (i+1)/n. For 专业、亲切、简洁 that gives 1/3, 2/3 and 1, so sorted by score 简洁 comes first.
        assertEquals(3, bundle.replies.size)
        assertEquals(bundle.replies.sortedByDescending { it.score }, bundle.replies)
        assertTrue(bundle.replies.first().text.startsWith("（简洁）收到您说的“Hello"))
        val instructions = server.lastLlmRequest!!.getString("instructions")
        for (part in listOf("用途：销售 · 房产经纪 · 二手买卖", "对方身份：客户", "目标：摸清需求并约到看房",
                "不催促未明确需求的客户下定；不承诺无法兑现的价格或收益", "话术（初次咨询）", "语气：专业、亲切、简洁")) {
            assertTrue(part, part in instructions)
        }
    }

    @Test
    fun startsAConversationDirectlyWithTheKey() {
        // Direct mode: the stub's /reply route accepts only llmKey as bearer, so the wrong key
        // below gives an ApiException with status 401.
        prefs.llmViaBackend = false
        prefs.replyUrl = "${server.root}/reply"
        prefs.replyKey = server.llmKey
        val direct = JevClient(prefs)
        val empty = ChatSnapshot("WeChat", "Mr Li", emptyList())
        val bundle = direct.startConversation(empty, "客户", role = "client")
        // A single reply with no tone prefix means the instructions carried no 语气 line. With no
        // messages, the stub opens with the other side's name.
        assertTrue(bundle.replies.single().text.startsWith("Mr Li您好"))
        prefs.replyKey = "wrong"
        assertEquals(401, assertThrows(ApiException::class.java) { direct.startConversation(empty, "客户") }.status)
    }

    @Test
    fun analyzesRoleJudgementAndReplies() {
        val full = membership.withLlmCall { jev.analyze(buyer, "客户") }
        assertEquals("client", full.choice?.choice)
        assertEquals("probe_needs", full.actionPred?.choice)
        assertEquals(1, full.replies.size)

        // The token is revoked between the role call and the judgement: no replies are drafted.
        var calls = 0
        // calls counts supplier calls. The first returns a valid token for the role call, while
        // the second revokes all tokens first. So the judgement gets 401, and outside withLlmCall
        // nothing renews the token or drafts replies.
        val revokedMidway = JevClient(prefs) {
            if (calls++ == 1) server.revokeTokens()
            membership.ensureAccessToken()
        }
        val routes = server.routesDuring {
            val failed = revokedMidway.analyze(buyer, "客户")
            assertTrue(failed.skippedReason!!.contains("401"))
            assertEquals("client", failed.choice?.choice)
            assertEquals(emptyList<Any>(), failed.replies)
        }
        assertEquals(listOf("/llm/judge", "/llm/judge"), routes)
    }
}
