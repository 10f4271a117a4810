/*
 * Encrypts and decrypts byte arrays with AES-GCM under textKey; seal puts the cipher-generated IV
 * in front of the ciphertext.
 */
@file:JvmName("PlatformKt")

package hd.app.theme

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

/** Шифрование AES-GCM ключом [PlatformBits.textKey]: первые 12 байт — IV, дальше шифротекст. */

fun PlatformBits.seal(plain: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, textKey())
    return cipher.iv + cipher.doFinal(plain)
}

fun PlatformBits.unseal(sealed: ByteArray): ByteArray {
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    // The first 12 bytes are read as the IV and the tag length is 128 bits; a different key or
    // altered bytes make doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, textKey(), GCMParameterSpec(128, sealed, 0, 12))
    return cipher.doFinal(sealed, 12, sealed.size - 12)
}
