// Stands in for the device keystore ("AndroidKeyStore"), which Robolectric lacks: a JCA provider that
// keeps AES keys in memory, so MasterKey and EncryptedSharedPreferences run for real on top of it.
package com.brarevex.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object FakeAndroidKeyStore {
    private const val NAME = "AndroidKeyStore"

    /** Adds the provider once per JVM; later calls (from any class loader) find it installed. */
    fun install() {
        synchronized(Security::class.java) {
            if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
        }
    }

    /**
     * The services build their Spi directly: under Robolectric this class may sit in a sandbox class
     * loader, where a lookup by class name would fail.
     */
    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        private val secrets = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(object : Service(this@StubProvider, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi(secrets)
            })
            putService(object : Service(this@StubProvider, "KeyGenerator", "AES", GenSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = GenSpi(secrets)
            })
        }
    }

    /** A key store of secret keys only; load and store keep nothing outside memory. */
    private class StoreSpi(private val secrets: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secrets[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            secrets[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = if (alias in secrets) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            secrets[alias] = key as? SecretKey ?: throw KeyStoreException("only secret keys are kept")
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?): Unit =
            throw KeyStoreException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit =
            throw KeyStoreException("certificates are not supported")
        override fun engineDeleteEntry(alias: String) {
            secrets.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secrets.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = alias in secrets
        override fun engineSize(): Int = secrets.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in secrets
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /**
     * Takes a KeyGenParameterSpec and stores the new AES key under its alias. The spec is read
     * through reflection, since its class may come from another sandbox class loader.
     */
    private class GenSpi(private val secrets: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?): Unit =
            throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(keysize: Int, random: SecureRandom?): Unit =
            throw IllegalStateException("a KeyGenParameterSpec is required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params ?: throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            bits = (spec.javaClass.getMethod("getKeySize").invoke(spec) as Int).takeIf { it > 0 } ?: 256
            if (random != null) this.random = random
        }
        override fun engineGenerateKey(): SecretKey {
            val a = alias ?: throw IllegalStateException("not initialised")
            return SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES").also { secrets[a] = it }
        }
    }
}
