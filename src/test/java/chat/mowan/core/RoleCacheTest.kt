/*
 * Tests role pinning in RoleCache. A role is pinned only after the same role is recorded twice for
 * the same name under the same PurposeProfile. Names that differ only in spacing or case count as
 * one. Recording a different role restarts the count, pinNow pins at once, and a blank name
 * records nothing. The second test checks that building a cache removes stored entries that fail
 * its checks and keeps valid ones.
 */
package chat.mowan.core

import android.content.Context
import chat.mowan.TestSupport
import chat.mowan.core.config.PurposeProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoleCacheTest {

    private val sales = PurposeProfile("sales", "realestate")

    @Test
    fun pinsAfterTwoEqualJudgementsForThatPurpose() {
        val cache = RoleCache(TestSupport.app())
        // " Wang  Li " and "WANG LI" are expected to count as the same name "wang li".
        assertFalse(cache.record(" Wang  Li ", "client", sales)!!.pinned)
        assertNull(cache.pinnedRole("wang li", sales))
        assertTrue(cache.record("WANG LI", "client", sales)!!.pinned)
        assertEquals("client", cache.pinnedRole("wang li", sales))
        // A pin holds only for its own purpose profile; another profile with the same first value
        // does not see it.
        assertNull(cache.pinnedRole("wang li", PurposeProfile("sales", "other")))
        // A different role restarts the count.
        assertEquals(1, cache.record("wang li", "owner", sales)!!.seen)
        assertNull(cache.pinnedRole("wang li", sales))
        assertTrue(cache.record("zhao", "coworker", pinNow = true)!!.pinned)
        // A blank name gives null, not an entry.
        assertNull(cache.record("   ", "client"))
    }

    @Test
    fun purgesLegacyEntries() {
        // Entries are written straight into the cache's prefs file before the cache exists, so
        // that its constructor has to deal with them.
        val sp = TestSupport.app().getSharedPreferences("jev_role_cache", Context.MODE_PRIVATE)
        sp.edit()
            .putString("old", """{"role":"buyer","seen":1,"pinned":true,"ts":1}""")
            .putString("broken", "{")
            .putString("kept", """{"role":"owner","seen":2,"pinned":true,"ts":1}""")
            .commit()
        val cache = RoleCache(TestSupport.app())
        // "old" (pinned after one sighting) and "broken" (not JSON) are removed, and only "kept"
        // remains.
        assertEquals(setOf("kept"), sp.all.keys)
        assertEquals("owner", cache.pinnedRole("kept", null))
        assertEquals(1, cache.pinnedCount())
    }
}
