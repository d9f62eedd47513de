/*
 * STAND-IN for Android's AndroidKeyStore, which Robolectric does not have: a JCA provider named
 * "AndroidKeyStore" with KeyStore (load, getEntry, deleteEntry), KeyGenerator AES and
 * KeyPairGenerator EC (P-256) that take the alias of the KeyGenParameterSpec. Keys are plain JDK
 * keys kept in memory by alias, not in secure hardware. Installed by tests and runs only, never by
 * the app.
 */
package chat.mowan.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory AndroidKeyStore stand-in") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** SecretKey or KeyPair by alias. */
        private val entries = ConcurrentHashMap<String, Any>()

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }

        private fun aliasOf(params: AlgorithmParameterSpec?): String =
            (params as? KeyGenParameterSpec)?.keystoreAlias
                ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
    }

    /** The key's certificate: carries only the public key. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("StandIn") {
        /**
         * This certificate is not X.509 and cannot verify, unlike Android's AndroidKeyStore, which
         * gives an X509Certificate for a key pair.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey(): PublicKey = key
        override fun toString(): String = "stand-in certificate (${key.algorithm})"
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val e = entries[alias]) {
                is SecretKey -> KeyStore.SecretKeyEntry(e)
                is KeyPair -> KeyStore.PrivateKeyEntry(e.private, arrayOf(PublicKeyCertificate(e.public)))
                else -> null
            }

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineSize(): Int = entries.size
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        /**
         * Throws here, whereas Android's AndroidKeyStore returns the key for the alias; in this
         * class keys are read only through getEntry.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = throw UnsupportedOperationException()
        override fun engineGetCertificate(alias: String): Certificate? = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String): Date? = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate?): String? = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = aliasOf(params)
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            // Always a 256-bit AES key from SunJCE whose bytes getEncoded returns, whatever size
            // the spec sets. Android honours the spec's key size, and its keystore keys give null
            // from getEncoded.
            val key = KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey()
            entries[checkNotNull(alias) { "not initialised" }] = key
            return key
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var alias: String? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = aliasOf(params)
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun generateKeyPair(): KeyPair {
            // The first other provider: in Robolectric SunEC cannot make its default parameters.
            val provider = Security.getProviders("KeyPairGenerator.EC").first { it.name != NAME }
            // Always P-256, ignoring any curve or key size in the spec, which Android honours.
            val pair = KeyPairGenerator.getInstance("EC", provider)
                .apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair()
            entries[checkNotNull(alias) { "not initialised" }] = pair
            return pair
        }
    }
}
