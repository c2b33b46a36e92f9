/*
 * Decrypts Base64 text with a caller-supplied DES key, building a fresh cipher on every call; a
 * bad key or padding makes doFinal throw.
 */
package com.lanredor.Chessboard.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKey

class DesEncrypter(private val key: SecretKey) {
    /** Decodes the Base64 text and decrypts it with DES (ECB, PKCS5 padding). */
    fun decryptBase64(encrypted: String): String {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key)
        return String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), Charsets.UTF_8)
    }
}
