/*
 * The app's start in its host here: Robolectric creates MoWanApp from the manifest and launches the
 * launcher activity (ActivateActivity) with the AndroidKeyStore stand-in installed and Prefs.apiBase
 * pointing at the StubServer, then prints what the screen shows. Not a test; run it with
 *   mvn -B test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false
 */
package chat.mowan.stubs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chat.mowan.ActivateActivity
import chat.mowan.core.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLaunch {
    @Test
    fun launch() {
        AndroidKeyStoreStandIn.install()
        StubServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            // Set before the activity is built, so any request it makes at start reaches the
            // StubServer.
            Prefs(app).apiBase = server.apiBase
            val activity = Robolectric.buildActivity(ActivateActivity::class.java).setup().get()
            println("${app.javaClass.name} started; ${activity.javaClass.simpleName} shows:")
            fun dump(v: View) {
                if (v is TextView) println("  [${v.javaClass.simpleName}] ${v.text.ifEmpty { v.hint ?: "" }}")
                if (v is ViewGroup) (0 until v.childCount).forEach { dump(v.getChildAt(it)) }
            }
            dump(activity.window.decorView)
        }
    }
}
