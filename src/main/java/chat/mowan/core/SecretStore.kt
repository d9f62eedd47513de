/*
 * Stores one secret string encrypted with an AES key held in the Android Keystore. save encrypts
 * with a fresh cipher that picks its own IV, then stores the Base64 of the IV followed by the
 * ciphertext. load splits the first 12 bytes back off as the IV and decrypts with a 128-bit tag.
 * Both paths go through getOrCreateKey, which creates the key on first use. Any decode, length or
 * authentication failure in load wipes both the stored value and the key through clear.
 */
package chat.mowan.core

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * client_secret 本地安全存储。
 *
 * 用 Android Keystore 内 AES/GCM 密钥加密；IV 与密文拼接后 Base64 存入 SharedPreferences。
 */
class SecretStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("mowan_membership", Context.MODE_PRIVATE)
    /**
     * load(null) initializes the Keystore instance, which getEntry and deleteEntry need before
     * use.
     */
    private val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    fun save(secret: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        // Because randomized encryption is required, the Keystore generates the IV, so it is read
        // back from the cipher rather than supplied.
        val iv = cipher.iv
        val cipherText = cipher.doFinal(secret.toByteArray(Charsets.UTF_8))
        // doFinal appends the 16-byte GCM tag, so a 10-byte UTF-8 secret gives a payload of 12 +
        // 10 + 16 = 38 bytes.
        val payload = iv + cipherText
        prefs.edit().putString(
            KEY_ENC_SECRET,
            Base64.encodeToString(payload, Base64.NO_WRAP),
        ).apply()
    }

    fun load(): String? {
        val encoded = prefs.getString(KEY_ENC_SECRET, null) ?: return null
        return try {
            val payload = Base64.decode(encoded, Base64.NO_WRAP)
            // A payload of 12 bytes or fewer holds no ciphertext and takes the same clearing path
            // as other failures.
            if (payload.size <= IV_LENGTH) throw IllegalArgumentException("密文过短")
            val iv = payload.copyOfRange(0, IV_LENGTH)
            val cipherText = payload.copyOfRange(IV_LENGTH, payload.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(TAG_LENGTH_BITS, iv),
            )
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: Exception) {
            // Only the exception class name is logged, never the payload.
            Log.w(TAG, "secret 解密失败，清除本地凭据: ${e.javaClass.simpleName}")
            // Deleting the key as well means a corrupted payload or a lost key cannot fail on
            // every call, and callers see null just as when nothing is stored.
            clear()
            null
        }
    }

    fun clear() {
        prefs.edit().remove(KEY_ENC_SECRET).apply()
        // A failure to delete the key is ignored, and the stored value is removed regardless.
        runCatching { keyStore.deleteEntry(KEY_ALIAS) }
    }

    private fun getOrCreateKey(): SecretKey {
        val existing = keyStore.getEntry(KEY_ALIAS, null)
        if (existing is KeyStore.SecretKeyEntry) return existing.secretKey
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is limited to GCM without padding to match TRANSFORMATION. Its
        // randomized-encryption rule forbids caller-chosen IVs on encrypt, which is why save
        // passes no GCMParameterSpec.
        keyGen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return keyGen.generateKey()
    }

    companion object {
        private const val TAG = "JEVASSIST"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "mowan_client_secret"
        private const val KEY_ENC_SECRET = "enc_client_secret"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * This must equal the IV size the cipher produces for GCM, or load would split the payload
         * in the wrong place.
         */
        private const val IV_LENGTH = 12
        private const val TAG_LENGTH_BITS = 128
    }
}
