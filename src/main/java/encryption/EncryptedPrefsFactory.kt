/*
 * Builds an EncryptedSharedPreferences over keysets already stored in the prefs file, unwrapping
 * them with a caller-supplied AES key. The key keyset yields the deterministic cipher for entry
 * names, and the value keyset yields the cipher for values. Both go to the library's constructor,
 * optionally after entries whose names no longer decrypt have been deleted.
 */
package encryption

import android.content.Context
import android.util.Base64
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.daead.DeterministicAeadConfig
import com.google.crypto.tink.integration.android.SharedPrefKeysetReader
import javax.crypto.SecretKey

object EncryptedPrefsFactory {
    /**
     * These match the entry names EncryptedSharedPreferences uses for its two keysets, and they
     * are skipped during pruning because they are not encrypted names.
     */
    private const val KEY_KEYSET_NAME = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
    private const val VALUE_KEYSET_NAME = "__androidx_security_crypto_encrypted_prefs_value_keyset__"

    fun create(
        context: Context,
        fileName: String,
        alias: String,
        key: SecretKey,
        pruneCorruptedEntries: Boolean,
    ): EncryptedSharedPreferences {
        // Registration must come before the keysets are read, so that getPrimitive can resolve
        // both primitive types.
        DeterministicAeadConfig.register()
        AeadConfig.register()

        val keyAead = KeysetAead(key)

        // Both keysets must already be in the file, since nothing here creates them. A wrong key
        // makes read fail.
        val keyHandle =
            KeysetHandle.read(
                SharedPrefKeysetReader(context, KEY_KEYSET_NAME, fileName),
                keyAead,
            )
        val aead = keyHandle.getPrimitive(DeterministicAead::class.java) as DeterministicAead
        val valueHandle =
            KeysetHandle.read(
                SharedPrefKeysetReader(context, VALUE_KEYSET_NAME, fileName),
                keyAead,
            )
        val value = valueHandle.getPrimitive(Aead::class.java) as Aead

        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        if (pruneCorruptedEntries) {
            // Entries whose stored key no longer decrypts are dropped
            val corruptedKeys =
                sharedPreferences.all.keys.filter {
                    it != KEY_KEYSET_NAME &&
                        it != VALUE_KEYSET_NAME &&
                        runCatching {
                            // Each name is Base64 of a deterministic ciphertext with the file name
                            // as associated data, so a name that fails to decode or decrypt counts
                            // as corrupted.
                            aead.decryptDeterministically(Base64.decode(it, Base64.DEFAULT), fileName.toByteArray(Charsets.UTF_8))
                        }.isFailure
                }

            if (corruptedKeys.isNotEmpty()) {
                // With commit set to true the write is synchronous, so the removals are on disk
                // before the preferences are returned.
                sharedPreferences.edit(commit = true) {
                    corruptedKeys.forEach { remove(it) }
                }
            }
        }

        // The constructor is package-private in security-crypto, so it is reached reflectively.
        return EncryptedSharedPreferences::class.java.getDeclaredConstructor(String::class.java, String::class.java, SharedPreferences::class.java, Aead::class.java, DeterministicAead::class.java)
            .apply { isAccessible = true }.newInstance(fileName, alias, sharedPreferences, value, aead)
    }
}
