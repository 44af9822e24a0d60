package encryption

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import B0.n_2
import com.google.crypto.tink.Aead
import com.google.crypto.tink.DeterministicAead
import javax.crypto.SecretKey
import m3.a_2
import q3.e_2
import X.o_2

object EncryptedPrefsFactory {
    private const val KEY_KEYSET_NAME = "__androidx_security_crypto_encrypted_prefs_key_keyset__"
    private const val VALUE_KEYSET_NAME = "__androidx_security_crypto_encrypted_prefs_value_keyset__"

    fun create(
        context: Context,
        fileName: String,
        @Suppress("unused") alias: String,
        key: SecretKey,
        pruneCorruptedEntries: Boolean,
    ): EncryptedPrefs {
        a_2.a()
        e_2.a()

        // This wrapper throws on encrypt, so the keysets can be unwrapped but any step that must
        // encrypt keyset material fails.
        val keyAead = KeysetAead(key)

        val keyHandle =
            n_2.L(
                o_2(context, KEY_KEYSET_NAME, fileName),
                keyAead,
            )
        val aead = keyHandle.A(DeterministicAead::class.java) as DeterministicAead
        val valueHandle =
            n_2.L(
                o_2(context, VALUE_KEYSET_NAME, fileName),
                keyAead,
            )
        val value = valueHandle.A(Aead::class.java) as Aead

        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        if (pruneCorruptedEntries) {
            // Entries whose stored key no longer decrypts are dropped
            val corruptedKeys =
                sharedPreferences.all.keys.filter {
                    // The two keyset entries are not encrypted names and must never be pruned.
                    it != KEY_KEYSET_NAME &&
                        it != VALUE_KEYSET_NAME &&
                        runCatching {
                            // Names are Base64 of deterministic ciphertext bound to fileName, so a
                            // name stored under another file name also fails and is dropped.
                            aead.decryptDeterministically(Base64.decode(it, Base64.DEFAULT), fileName.toByteArray(Charsets.UTF_8))
                        }.isFailure
                }

            if (corruptedKeys.isNotEmpty()) {
                // commit = true writes synchronously, so pruning is done before the prefs are
                // handed out.
                sharedPreferences.edit(commit = true) {
                    corruptedKeys.forEach { remove(it) }
                }
            }
        }

        return EncryptedPrefs(fileName, sharedPreferences, value, aead)
    }
}
