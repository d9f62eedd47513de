/*
 * Checks that MoWanApp.onCreate syncs the strategy library from the server, so version 7 is loaded
 * afterwards. It also checks that onCreate installs a crash handler that writes the thread name
 * and stack trace to CRASH_FILE and then calls the handler that was set before.
 */
package chat.mowan

import chat.mowan.core.config.StrategyLibraries
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MoWanAppTest {

    @Test
    fun startSyncsTheStrategyAndWritesCrashesToAFile() {
        val app = TestSupport.app() as MoWanApp
        // The start that Robolectric made reached the default server; wait for it to give up.
        TestSupport.awaitStrategySync()
        // The original handler is saved and put back in finally, so later tests are not left with
        // this test's handler.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var previousRan = false
        TestSupport.server().use { server ->
            server.files["/strategy/realestate.json"] = TestSupport.strategyJson(7).toByteArray()
            // Set before onCreate so that the app's handler has this one as its previous handler;
            // previousRan proves the chaining.
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> previousRan = true }
            try {
                app.onCreate()
                TestSupport.awaitStrategySync()
                assertEquals(7, StrategyLibraries.loadRealestate(app).version)

                // The handler is invoked directly with a made-up thread and exception instead of
                // actually crashing a thread.
                Thread.getDefaultUncaughtExceptionHandler()!!
                    .uncaughtException(Thread("worker-1"), IllegalStateException("boom"))
                val crash = File(app.filesDir, MoWanApp.CRASH_FILE).readText()
                // The expected file layout is "thread=" plus the name, a blank line, then the
                // stack trace.
                assertTrue(crash.startsWith("thread=worker-1\n\njava.lang.IllegalStateException: boom"))
                assertTrue(previousRan)
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(original)
            }
        }
    }
}
