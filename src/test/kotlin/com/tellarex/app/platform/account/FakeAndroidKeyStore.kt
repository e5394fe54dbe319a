/*
 * Registers an in-memory JCE provider named "AndroidKeyStore" that answers both
 * KeyStore.getInstance and KeyGenerator.getInstance("AES"). Its two SPI classes share the object's
 * `stored` map, so a key created by the generator for an alias can then be read by that alias
 * through the KeyStore. Nothing is written to disk: keys last as long as the test process, across
 * new store instances that use them. install must run before code under test asks for the
 * provider.
 */
package com.tellarex.app.platform.account

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The JVM has no "AndroidKeyStore": this one keeps AES keys in memory for the tests' process. */
object FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test keystore") {
    /**
     * The JCA creates SPI instances itself, so Store and AesGenerator reach their shared state
     * through this object and not through fields of their own.
     */
    private val stored = mutableMapOf<String, Key>()

    init {
        // Keys follow the JCA "Type.Algorithm" form, and the values are class names. The JCA
        // instantiates these classes by reflection, so they need public no-argument constructors,
        // which Kotlin nested classes have.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    fun install() {
        // The lookup by name turns repeated calls from several tests into a single registration.
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]
        override fun engineContainsAlias(alias: String) = alias in stored
        /**
         * The keys are copied into a list, so later inserts or deletes do not disturb an
         * enumeration already handed out.
         */
        override fun engineAliases() = Collections.enumeration(stored.keys.toList())
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = alias in stored
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        /**
         * load and store do nothing, so the usual `load(null)` before use succeeds and nothing is
         * persisted.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        /**
         * There are no certificates here, only secret keys, so every certificate query comes back
         * empty, null or false.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { stored[alias] = key }
        /**
         * The raw-bytes overload is ignored, so only keys passed as Key objects are kept.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = Unit
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = Unit
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    class AesGenerator : KeyGeneratorSpi() {
        /**
         * The alias is set only by the AlgorithmParameterSpec overload of init.
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) = Unit
        override fun engineInit(keysize: Int, random: SecureRandom?) = Unit
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec throws ClassCastException here.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Generates 32 random bytes as a 256-bit AES key and stores it under the current alias.
         * Generating again under the same alias replaces the earlier key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { stored[alias] = it }
    }
}
