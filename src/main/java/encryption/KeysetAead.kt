/*
 * Implements Tink's Aead in three modes chosen at construction. The observation mode decrypts
 * AES-GCM data with a SecretKey and refuses to encrypt. The write and one-way modes seal and open
 * data with ChaCha20-Poly1305 or XChaCha20-Poly1305 under a fresh random nonce. Every ciphertext
 * is the nonce followed by the encrypted bytes with a 16-byte tag appended, so the shortest valid
 * input is the nonce length plus 16.
 */
package encryption

import com.google.crypto.tink.Aead
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import com.google.crypto.tink.aead.internal.InsecureNonceChaCha20Poly1305
import com.google.crypto.tink.aead.internal.InsecureNonceXChaCha20Poly1305
import com.google.crypto.tink.subtle.Random

/**
 * Holds a SecretKey in the observation variant and a ChaCha20-Poly1305 cipher otherwise; variant
 * decides which cast is valid.
 */
class KeysetAead : Aead {
    private val primitive: Any
    /**
     * Decides both the branch taken in encrypt and decrypt and the type that primitive is cast to.
     */
    private val variant: Int

    companion object {
        private const val VARIANT_OBSERVATION = 0
        private const val VARIANT_WRITE = 1
        private const val VARIANT_ONEWAY_WRITE = 2
    }

    /**
     * The observation variant only decrypts, using this key with AES-GCM.
     */
    constructor(key: SecretKey) {
        variant = VARIANT_OBSERVATION
        primitive = key
    }

    constructor(keyset: ByteArray, variant: Int) {
        this.variant = variant
        // The one-way variant uses XChaCha20-Poly1305 and the write variant ChaCha20-Poly1305;
        // decrypt expects a 24-byte nonce for the former and 12 for the latter.
        primitive = if (variant == VARIANT_ONEWAY_WRITE) InsecureNonceXChaCha20Poly1305(keyset) else InsecureNonceChaCha20Poly1305(keyset)
    }

    override fun encrypt(plaintext: ByteArray, associatedData: ByteArray): ByteArray {
        when (variant) {
            VARIANT_OBSERVATION -> throw GeneralSecurityException("observation cannot encrypt master-key material")
            VARIANT_WRITE -> {
                // 12-byte nonce, then the sealed plaintext with its 16-byte tag
                val buffer =
                    ByteBuffer.allocate(plaintext.size + 28)
                val iv = Random.randBytes(12)
                // put advances the position to 12, so the primitive writes its output right after
                // the nonce, and array returns the whole backing array.
                buffer.put(iv)
                (primitive as InsecureNonceChaCha20Poly1305).encrypt(buffer, iv, plaintext, associatedData)
                return buffer.array()
            }

            else -> {
                // 24-byte nonce, then the sealed plaintext with its 16-byte tag
                val buffer =
                    ByteBuffer.allocate(plaintext.size + 40)
                val iv = Random.randBytes(24)
                buffer.put(iv)
                (primitive as InsecureNonceXChaCha20Poly1305).encrypt(buffer, iv, plaintext, associatedData)
                return buffer.array()
            }
        }
    }

    override fun decrypt(ciphertext: ByteArray, associatedData: ByteArray): ByteArray {
        when (variant) {
            VARIANT_OBSERVATION -> {
                val ivLength = 12
                // 28 is the 12-byte IV plus the 16-byte tag, so an empty plaintext is the shortest
                // valid input.
                if (ciphertext.size < 28) {
                    throw GeneralSecurityException("invalid master ciphertext length")
                }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The IV is read in place from the first 12 bytes, and the tag length is 128 bits.
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    primitive as SecretKey,
                    GCMParameterSpec(128, ciphertext, 0, ivLength),
                )
                // Associated data must be supplied before doFinal, and the bytes passed to doFinal
                // include the trailing tag.
                cipher.updateAAD(associatedData)
                return cipher.doFinal(ciphertext, ivLength, ciphertext.size - ivLength)
            }

            VARIANT_WRITE -> {
                if (ciphertext.size < 28) {
                    throw GeneralSecurityException("ciphertext too short")
                }
                val iv = ciphertext.copyOf(12)
                // The wrapped buffer shares the array and starts at offset 12, so decrypt sees the
                // ciphertext and tag without the nonce.
                val buffer = ByteBuffer.wrap(
                    ciphertext,
                    12,
                    ciphertext.size - 12
                )
                return (primitive as InsecureNonceChaCha20Poly1305).decrypt(buffer, iv, associatedData)
            }

            else -> {
                // 40 is the 24-byte nonce plus the 16-byte tag.
                if (ciphertext.size < 40) {
                    throw GeneralSecurityException("ciphertext too short")
                }
                val iv = ciphertext.copyOf(24)
                val buffer = ByteBuffer.wrap(
                    ciphertext,
                    24,
                    ciphertext.size - 24
                )
                return (primitive as InsecureNonceXChaCha20Poly1305).decrypt(buffer, iv, associatedData)
            }
        }
    }
}
