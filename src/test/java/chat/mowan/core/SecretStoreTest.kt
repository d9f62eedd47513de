/*
 * Checks that SecretStore round-trips a non-ASCII secret across separate instances. Changing one
 * character of the stored ciphertext makes load return null and deletes the stored value, and a
 * later save and load work again.
 */
package chat.mowan.core

import android.content.Context
import chat.mowan.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretStoreTest {

    @Test
    fun savesLoadsAndClearsACorruptBlob() {
        TestSupport.keyStore()
        val store = SecretStore(TestSupport.app())
        store.save("s3cret-ü")
        assertEquals("s3cret-ü", SecretStore(TestSupport.app()).load())
        val raw = TestSupport.app().getSharedPreferences("mowan_membership", Context.MODE_PRIVATE)
        val blob = raw.getString("enc_client_secret", null)!!
        // One flipped character of the ciphertext fails the GCM tag.
        val flipped = blob.substring(0, 20) + (if (blob[20] == 'A') 'B' else 'A') + blob.substring(21)
        raw.edit().putString("enc_client_secret", flipped).commit()
        assertNull(store.load())
        // The corrupt value is removed, not kept for a later attempt.
        assertNull(raw.getString("enc_client_secret", null))
        store.save("next")
        assertEquals("next", store.load())
    }
}
