package chat.mowan

import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chat.mowan.core.Prefs
import chat.mowan.stubs.AndroidKeyStoreStandIn
import chat.mowan.stubs.StubServer
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the tests share: the app, the stand-ins, the views on a screen. */
object TestSupport {

    fun app(): Application = RuntimeEnvironment.getApplication()

    /** Installs the AndroidKeyStore stand-in (the app needs it to open at all). */
    fun keyStore() = AndroidKeyStoreStandIn.install()

    /** Starts the server stand-in and points the app's Prefs.apiBase at it. */
    fun server(): StubServer {
        keyStore()
        // Every Prefs reads the same preferences file, so setting apiBase here redirects the app.
        return StubServer().also { Prefs(app()).apiBase = it.apiBase }
    }

    /** The bundled strategy library under another version and source. */
    fun strategyJson(version: Int, source: String = "site"): String =
        JSONObject(app().assets.open("strategy_realestate.json").bufferedReader().use { it.readText() })
            .put("version", version).put("source", source).toString()

    /** Waits for the strategy-sync threads that MoWanApp.onCreate started. */
    fun awaitStrategySync() =
        Thread.getAllStackTraces().keys.filter { it.name == "strategy-sync" }.forEach { it.join(10_000) }

    fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs the main looper until [done] holds (work posted back from other threads). */
    fun waitForMainLooper(done: () -> Boolean) {
        // After 10 s the check throws rather than returning.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The stand-in's routes (less "/api") that [block] called. */
    fun StubServer.routesDuring(block: () -> Unit): List<String> {
        val before = requests.size
        block()
        // Entries read "METHOD path"; the text up to the first space and the /api prefix are cut
        // off.
        return requests.drop(before).map { it.substringAfter(" ").removePrefix("/api") }
    }
}
