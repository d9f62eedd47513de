/*
 * Signs requests with an EC key pair kept in the Android Keystore under a fixed alias and cached
 * in memory. Every public method goes through ensure(), so the first call may create the key and
 * later calls reuse it. signedHeaders hashes the body, signs path, time, nonce and hash, and
 * returns four headers. All output is unpadded base64url.
 */
package chat.mowan.jev

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature

/**
 * 设备签名密钥。
 *
 * 私钥在 Android Keystore 中生成，签名在 AndroidKeyStore 里完成；公钥导出用于注册。
 *
 *  - 公钥：X.509 SubjectPublicKeyInfo 的 base64url。
 *  - 注册 PoP：signBase64Url("mowan-register-v1\n{clientId}\n{pubB64u}")
 *  - 每请求签名：
 *      payload = "POST\n{URL 的路径+查询}\n{unix秒}\n{nonce}\n{sha256(body)的b64u}"
 *      签名 base64url(SHA256withECDSA(payload))；头 x-mowan-key/x-mowan-t/x-mowan-nonce/x-mowan-sig
 */
object DeviceSigner {

    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "mowan_device_signing"

    /**
     * Volatile, so a pair published under the lock is seen by threads taking the lock-free fast
     * path.
     */
    @Volatile private var cachedKeyPair: Pair<PrivateKey, PublicKey>? = null
    private val lock = Any()
    private val random = SecureRandom()

    /** 取（或在 Keystore 中生成）设备签名密钥对。 */
    private fun ensure(): Pair<PrivateKey, PublicKey> {
        cachedKeyPair?.let { return it }
        synchronized(lock) {
            // Checked again inside the lock so that two racing first callers do not both load or
            // generate a key.
            cachedKeyPair?.let { return it }
            val pair = keystoreKeyPair()
            cachedKeyPair = pair
            return pair
        }
    }

    private fun keystoreKeyPair(): Pair<PrivateKey, PublicKey> {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.PrivateKeyEntry)?.let {
            // An existing entry is reused, so the same key survives restarts.
            return it.privateKey to it.certificate.publicKey
        }
        // Generation runs only when the alias is absent; the spec allows SHA-256 digests only,
        // matching SHA256withECDSA.
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        gen.initialize(
            KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build()
        )
        val kp = gen.generateKeyPair()
        return kp.private to kp.public
    }

    /** 公钥(SubjectPublicKeyInfo, base64url)。 */
    fun publicKeyBase64Url(): String = b64u(ensure().second.encoded)

    /** 对 payload 签名，返回 base64url。 */
    fun signBase64Url(data: ByteArray): String = b64u(sign(data))

    /** 对 payload 签名（原始字节，使用 Keystore 中的私钥）。 */
    private fun sign(data: ByteArray): ByteArray {
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(ensure().first)
        sig.update(data)
        return sig.sign()
    }

    /**
     * 注册 PoP 签名：对 "mowan-register-v1\n{clientId}\n{公钥b64u}" 签名（b64u）。
     */
    fun popSignature(clientId: String, publicKeyB64u: String): String {
        val msg = "mowan-register-v1\n$clientId\n$publicKeyB64u"
        return signBase64Url(msg.toByteArray(Charsets.UTF_8))
    }

    /**
     * 每请求签名：返回 [publicKey, t, nonce, sig] 四个请求头 Map。
     * 注意：bodyBytes 须与实际发送的请求体字节一致。
     *
     * @param url  完整请求 URL（取其路径+查询作 payload 的 pathname；host 不参与签名）
     * @param bodyBytes 最终请求体字节
     */
    fun signedHeaders(url: String, bodyBytes: ByteArray): Map<String, String> {
        val pathname = URL(url).file  // 路径+查询
        // Unix seconds, not milliseconds.
        val t = (System.currentTimeMillis() / 1000).toString()
        // 16 random bytes encode to 22 base64url characters.
        val nonceBytes = ByteArray(16).apply { random.nextBytes(this) }
        val nonce = b64u(nonceBytes)
        // The 32-byte SHA-256 digest encodes to 43 characters; any change to the sent body breaks
        // the signature.
        val bodyHash = b64u(MessageDigest.getInstance("SHA-256").digest(bodyBytes))
        // The method field is fixed to POST, whatever the caller sends.
        val payload = "POST\n$pathname\n$t\n$nonce\n$bodyHash"
        val sig = b64u(sign(payload.toByteArray(Charsets.UTF_8)))
        return mapOf(
            "x-mowan-key" to publicKeyBase64Url(),
            "x-mowan-t" to t,
            "x-mowan-nonce" to nonce,
            "x-mowan-sig" to sig,
        )
    }

    /**
     * URL-safe alphabet with no "=" padding and no line breaks, so values fit in headers and
     * payloads.
     */
    private fun b64u(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
