/*
 * Unit checks on the questions and chat state JevQuestions builds for the judge, and on
 * RoleCodes.normalize, with no server involved.
 */
package chat.mowan.jev

import chat.mowan.core.ChatSnapshot
import chat.mowan.core.Msg
import chat.mowan.core.config.RoleCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JevQuestionsTest {

    @Test
    fun roleCodesMapAliasesOnlyIntoTheAllowedSet() {
        assertEquals(RoleCodes.CLIENT, RoleCodes.normalize(" Buyer "))
        assertEquals(RoleCodes.OWNER, RoleCodes.normalize("landlord"))
        // With an allowed list, a code that does not map into it gives null rather than another
        // role.
        assertNull(RoleCodes.normalize("agent", listOf(RoleCodes.CLIENT, RoleCodes.OWNER)))
        assertEquals(RoleCodes.CLIENT, RoleCodes.normalize("Client"))
        assertNull(RoleCodes.normalize(" "))
    }

    @Test
    fun roleQuestionOffersTheKnownRolesOrAllOfThem() {
        fun options(roles: List<String>) =
            JevQuestions.roleQuestion(roles).getJSONObject("role").getJSONObject("criteria").keys().asSequence().toList()
        // Codes without criteria are dropped; when none remain, the question falls back to
        // DEFAULT_ROLES.
        assertEquals(listOf("owner"), options(listOf("owner", "agent")))
        assertEquals(JevQuestions.DEFAULT_ROLES, options(listOf("agent")))
    }

    @Test
    fun stateKeepsTheLastTenMessagesAndTheOtherNames() {
        // m1 to m12 alternate, odd from other and even from me. The last ten start at m3, and the
        // latest, m12, is from me.
        val messages = (1..12).map { Msg(if (it % 2 == 0) "me" else "other", "m$it") }
        // A blank app and a padded name test trimming: the app key is omitted and the name becomes
        // "Li". The blank and duplicate saved aliases collapse to one entry.
        val state = JevQuestions.buildState(
            ChatSnapshot(" ", " Li ", messages), "客户",
            savedName = "Li", savedAliases = listOf("老李", " ", "老李"),
        )
        val chat = state.getJSONObject("chat")
        assertEquals(10, chat.getJSONArray("messages").length())
        assertEquals("m3", chat.getJSONArray("messages").getJSONObject(0).getString("text"))
        assertEquals("me", chat.getString("latest_from"))
        assertFalse(chat.has("app"))
        assertEquals("Li", chat.getString("other_name"))
        assertEquals("""["老李"]""", chat.getJSONArray("other_name_aliases").toString())
        assertFalse(state.has("background") || state.has("history"))
    }
}
