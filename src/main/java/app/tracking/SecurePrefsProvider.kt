/*
 * Provides encrypted shared preferences and a boot identifier, caching both in the companion so
 * that every instance in the process shares them. The boot count is computed once using
 * double-checked locking. The secure prefs are opened once under prefsLock and reopened only after
 * recoverStorage has cleared a corrupted store. openPrefs builds an AES256-GCM master key for a
 * descriptor's alias and opens EncryptedSharedPreferences with it.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import encryption.EncryptedPrefsFactory

// MasterKey.Builder keeps its KeyGenParameterSpec package-private.
private val MasterKey.Builder.keySpec: Any?
    get() = MasterKey.Builder::class.java.getDeclaredField("mKeyGenParameterSpec").apply { isAccessible = true }.get(this)

internal class SecurePrefsProvider(
    context: Context,
    source: Int = 0,
) {
    // Source 1 switches to the application context; any other value keeps the context that was
    // passed in.
    private val context: Context =
        when (source) {
            1 -> context.applicationContext
            2 -> {
                EncryptedPrefsFactory::create
                context
            }
            else -> context
        }

    fun bootCount(): String {
        // The fast path reads the volatile cache without locking; the second read inside the lock
        // stops two threads from computing the value twice.
        val cached = cachedBootCount
        if (cached == null) {
            synchronized(bootCountLock) {
                var value = cachedBootCount
                if (value == null) {
                    value =
                        runCatching {
                            Settings.Global.getInt(context.contentResolver, "boot_count").toString()
                        }.getOrElse { "unknown:" + SessionIds.instanceId }
                    cachedBootCount = value
                }
                return value
            }
        }
        return cached
    }

    fun openPrefs(descriptor: StoreDescriptor): SharedPreferences {
        val keyBuilder = MasterKey.Builder(context, descriptor.alias)
        val scheme = MasterKey.KeyScheme.AES256_GCM
        when (scheme) {
            MasterKey.KeyScheme.AES256_GCM -> {
                // A key scheme cannot be combined with a KeyGenParameterSpec already set on the
                // same builder, so that case is rejected first.
                if (keyBuilder.keySpec != null) {
                    throw IllegalArgumentException("KeyScheme set after setting a KeyGenParamSpec")
                }
                keyBuilder.setKeyScheme(scheme)
                val masterKey = keyBuilder.build()
                // Preference keys use deterministic AES256-SIV so lookups still work, while values
                // use AES256-GCM.
                return EncryptedSharedPreferences.create(
                    context,
                    descriptor.prefsName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            }
            else -> throw IllegalArgumentException("Unsupported scheme: $scheme")
        }
    }

    fun securePrefs(): SharedPreferences =
        synchronized(prefsLock) {
            // The store is opened at most once per process; an open that throws leaves the cache
            // null, so the next call tries again.
            cachedPrefs ?: NativeCredentials.openSecurePreferences(context).also { cachedPrefs = it }
        }

    // Clears the secure store only when the keystore itself is healthy; otherwise reports the failure chain.
    fun recoverStorage(): String? {
        synchronized(prefsLock) {
            // securePrefs takes prefsLock again, which is allowed because JVM monitors are
            // reentrant.
            val failure = runCatching { securePrefs() }.exceptionOrNull()
            if (failure != null) {
                if (!NativeCredentials.isSecureStoreCorrupted(context)) {
                    // For example, a RuntimeException caused by an IOException gives
                    // "not_proven_lost cause=RuntimeException<IOException"; at most four names are
                    // listed.
                    return "not_proven_lost cause=" +
                        generateSequence(failure) { it.cause }
                            .take(8)
                            .take(4)
                            .joinToString("<") { it.javaClass.simpleName }
                }
                // commit writes synchronously, and a false result means the clear did not persist,
                // so the cache is kept and nothing is reopened.
                if (!context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE).edit().clear().commit()) {
                    return "clear_not_durable"
                }
                // The cache is reset so that securePrefs opens the store anew; an exception from
                // that reopen propagates out of recoverStorage.
                cachedPrefs = null
                securePrefs()
                return null
            }
        }
        // A store that opens without error needs no recovery and returns null, the same value as a
        // successful recovery.
        return null
    }

    companion object {
        @Volatile
        private var cachedPrefs: SharedPreferences? = null

        @Volatile
        private var cachedBootCount: String? = null

        private val prefsLock = Any()
        private val bootCountLock = Any()
    }
}
