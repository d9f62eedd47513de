/*
 * Drives StrategyUpdater.checkForUpdate against files served by the StubServer and checks the
 * realestate cache. Version 3 is written and recorded in Prefs. Bodies that are not higher, name
 * another domain or are too large leave the cache untouched. An unforced check sends nothing, and
 * a corrupt cache makes loading fall back to the bundled copy.
 */
package chat.mowan.core.config

import chat.mowan.TestSupport
import chat.mowan.TestSupport.routesDuring
import chat.mowan.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StrategyUpdaterTest {

    @Test
    fun cachesOnlyAHigherVersionAndFallsBackToTheBundledCopy() {
        val app = TestSupport.app()
        TestSupport.awaitStrategySync()
        TestSupport.server().use { server ->
            val path = "/strategy/realestate.json"
            val prefs = Prefs(app)
            server.files[path] = TestSupport.strategyJson(3, "v3").toByteArray()
            StrategyUpdater.checkForUpdate(app, force = true)
            assertEquals(3, prefs.strategyVersion)
            assertEquals("v3", StrategyLibraries.loadRealestate(app).source)
            val cache = StrategyLibraries.cacheFile(app)
            // A successful write leaves no .tmp file beside the cache.
            assertFalse(File(cache.parentFile, cache.name + ".tmp").exists())

            // Each body is refused for one reason: equal version, lower version, another domain,
            // or a higher version padded with 512 KiB of spaces. After each one the cache must
            // still hold v3 at version 3.
            val refused = listOf(
                TestSupport.strategyJson(3, "same"),
                TestSupport.strategyJson(2, "lower"),
                """{"version":9,"domain":"other","roles":{}}""",
                TestSupport.strategyJson(9, "huge") + " ".repeat(512 * 1024),
            )
            for (body in refused) {
                server.files[path] = body.toByteArray()
                StrategyUpdater.checkForUpdate(app, force = true)
                assertEquals(3, prefs.strategyVersion)
                assertEquals("v3", StrategyLibraries.loadRealestate(app).source)
            }

            server.files[path] = TestSupport.strategyJson(5).toByteArray()
            // Without force no request reaches the server, though version 5 is waiting there.
            assertEquals(emptyList<String>(), server.routesDuring { StrategyUpdater.checkForUpdate(app) })

            cache.writeText("{corrupt")
            assertEquals("bundled", StrategyLibraries.loadRealestate(app).source)
        }
    }
}
