/*
 * Checks purpose configuration in two setups. The config bundled with the test app must turn a
 * sales, realestate, rent profile into a Chinese summary, all role codes, a default tone and a
 * lossless JSON round trip. A config parsed from a bare categories list must fall back for unknown
 * codes, and stored text that is not JSON, or is the JSON of null, must give no profile.
 */
package chat.mowan.core.config

import chat.mowan.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurposeConfigsTest {

    @Test
    fun bundledConfigResolvesAProfile() {
        val config = PurposeConfigs.load(TestSupport.app())
        val profile = PurposeProfile("sales", "realestate", mapOf("deal" to "rent"))
        assertEquals("销售 · 房产经纪 · 租赁", profile.summary(config))
        assertEquals(RoleCodes.ALL, profile.resolvedRoles(config))
        assertEquals(RoleCodes.ALL.toSet(), config.roles.keys)
        assertEquals("客户", config.roles.getValue(RoleCodes.CLIENT).label)
        assertEquals("专业", profile.toneSet(config)?.default)
        assertEquals(profile, PurposeConfigs.profileFromJson(PurposeConfigs.profileToJson(profile)))
    }

    @Test
    fun unknownCodesAndStoredGarbageFallBack() {
        // With no categories nothing is known, so the summary keeps the raw codes joined by " · "
        // and drops the deal value. The test expects version 1 when the JSON names none.
        val config = PurposeConfigs.parse("""{"categories":[]}""")
        val profile = PurposeProfile("x", "y", mapOf("deal" to "sale"))
        assertEquals(1, config.version)
        assertEquals("x · y", profile.summary(config))
        assertNull(profile.toneSet(config))
        assertNull(PurposeConfigs.profileFromJson("{not json"))
        assertNull(PurposeConfigs.profileFromJson(PurposeConfigs.profileToJson(null)))
    }
}
