/*
 * Robolectric tests of the activation screen, finding its views by their text. A malformed key is
 * refused on the device and no request reaches the test server. A lowercase key with spaces is
 * normalised to the dashed upper-case form, sent once, and the server's refusal is shown in red.
 * The button is disabled while the request runs and comes back afterwards, and the purchase link
 * starts an https VIEW intent.
 */
package chat.mowan

import android.content.Intent
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivateActivityTest {

    /**
     * Each getter walks the view tree again on every access, so assertions see the screen as it is
     * now, for example after the button label changes.
     */
    private class Screen(val activity: ActivateActivity) {
        val views get() = TestSupport.textViews(activity.window.decorView)
        val input get() = views.filterIsInstance<EditText>().single()
        /**
         * Both labels match, so the button can still be found while the request is in flight.
         */
        val button get() = views.single { it.text.toString() in setOf("激活", "激活中…") }
        fun view(text: String): TextView = views.single { it.text.toString() == text }
        /** The result line sits just above the button. */
        val result get() = views[views.indexOf(button) - 1]
    }

    private fun open() = Screen(Robolectric.buildActivity(ActivateActivity::class.java).setup().get())

    @Test
    fun startsFromTheManifestAndRefusesAMalformedKeyWithoutARequest() {
        // Lets the app's start-up strategy threads finish first, so that the request count below
        // only reflects the activation attempt.
        TestSupport.awaitStrategySync()
        TestSupport.server().use { server ->
            assertTrue(TestSupport.app() is MoWanApp)
            val screen = open()
            // Too short for the 12-character MOWAN-XXXX-XXXX-XXXX form, so the screen refuses it
            // without sending.
            screen.input.setText("MOWAN-12")
            screen.button.performClick()
            assertEquals("卡密格式不对，应为 MOWAN-XXXX-XXXX-XXXX（12 位字符）", screen.result.text.toString())
            assertEquals(0, server.requests.size)
        }
    }

    @Test
    fun sendsTheNormalisedKeyAndShowsTheServersRefusal() {
        TestSupport.server().use { server ->
            val screen = open()
            // Lowercase text with spaces; the expected request below shows it upper-cased and
            // regrouped with dashes.
            screen.input.setText("mowan ab12-cd34 ef56")
            screen.button.performClick()
            // Checked right after the click: the button stays disabled until the result is posted
            // back to the main looper.
            assertFalse(screen.button.isEnabled)
            TestSupport.waitForMainLooper { screen.button.isEnabled }
            assertEquals(listOf("MOWAN-AB12-CD34-EF56"), server.cardKeysTried)
            assertEquals("卡密无效或已被使用", screen.result.text.toString())
            assertEquals(Color.parseColor("#DC2626"), screen.result.currentTextColor)
            assertEquals("激活", screen.button.text.toString())

            screen.view("购买卡密（闲鱼）").performClick()
            val intent = shadowOf(screen.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("https", intent.data?.scheme)
        }
    }
}
