/*
 * Encrypts strings with AES/GCM under a 256-bit Android Keystore key that getOrCreateKey creates
 * under a fixed alias on first use. The key entry is the only shared state, so both directions
 * must resolve the same alias. encrypt emits "v1:" plus Base64 of IV followed by ciphertext and
 * tag, and decrypt reverses that layout. Both return null on any exception instead of throwing.
 */
package app.util

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.Key
import java.security.KeyStore
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

public object SecureBox {
   private const val PREFIX: String = "v1:"
   private const val KEY_ALIAS: String = "capy_secure_box_v1"
   private const val GCM_TAG_BITS: Int = 128
   private const val GCM_IV_BYTES: Int = 12

   public fun encrypt(plain: String): String? {
      try {
         val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
         // No IV is passed, so the cipher picks a fresh one for each call.
         cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
         // An empty string still yields 16 tag bytes, so the output is "v1:" plus Base64 of 28
         // bytes, which is 40 characters.
         val bytes: ByteArray = plain.toByteArray(Charsets.UTF_8)
         val sealed: ByteArray = cipher.doFinal(bytes)
         val iv: ByteArray = cipher.getIV()
         // The IV is stored in front of the ciphertext.
         val combined: ByteArray = Arrays.copyOf(iv, iv.size + sealed.size)
         System.arraycopy(
            sealed, 0, combined, iv.size, sealed.size
         )
         // NO_WRAP: the result has no line breaks. The prefix marks the value for decrypt.
         return PREFIX + Base64.encodeToString(combined, Base64.NO_WRAP)
      } catch (e: Exception) {
         // Every failure, from key access to cipher errors, is reported the same way, so callers
         // cannot tell the causes apart.
         return null
      }
   }

   public fun decrypt(s: String?): String? {
      if (s == null) {
         return null
      } else if (!s.startsWith(PREFIX, false)) {
         // A value without the prefix is returned unchanged and treated as plain text.
         return s
      } else {
         try {
            val encoded: String = s.removePrefix(PREFIX)
            val data: ByteArray = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher: Cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are read as the IV, matching the cipher's default GCM IV length;
            // input shorter than that throws and ends as null.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_BYTES))
            // doFinal also checks the 128-bit tag, so altered data or a different key makes it
            // throw, which also returns null.
            val plain: ByteArray = cipher.doFinal(data, GCM_IV_BYTES, data.size - GCM_IV_BYTES)
            return String(plain, Charsets.UTF_8)
         } catch (e: Exception) {
            return null
         }
      }
   }

   public fun getOrCreateKey(): SecretKey {
      val keyStore: KeyStore = KeyStore.getInstance("AndroidKeyStore")
      // A KeyStore must be loaded before any lookup; the Android Keystore takes a null parameter.
      keyStore.load(null)
      val stored: Key? = keyStore.getKey(KEY_ALIAS, null)
      // An entry under the alias that is not a SecretKey counts as absent, so a new key is
      // generated under the same alias.
      val key: SecretKey? = stored as? SecretKey

      if (key != null) {
         return key
      } else {
         val generator: KeyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
         val spec: KeyGenParameterSpec = KeyGenParameterSpec.Builder(
               KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
         generator.init(spec)
         return generator.generateKey()
      }
   }
}
