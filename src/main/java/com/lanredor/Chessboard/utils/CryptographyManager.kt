/*
 * Encrypts strings with AES-GCM keys held in the Android keystore, pairing each ciphertext with
 * its IV in CiphertextWrapper, which is saved as Gson JSON in shared preferences. A caller gets an
 * initialized cipher for a key name, the key being made on first use, has it unlocked by a
 * biometric prompt when the key needs that, then runs encryptData or decryptData with it.
 */
package com.lanredor.Chessboard.utils

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CiphertextWrapper(val ciphertext: ByteArray, val initializationVector: ByteArray)

/**
 * AES/GCM ciphers over a key kept in the AndroidKeyStore that needs biometric authentication
 * (or, for the saved login password, none).
 * Where the AndroidKeyStore provider is missing, KeyStore.getInstance throws KeyStoreException.
 */
class CryptographyManager {
    private val ANDROID_KEYSTORE = "AndroidKeyStore"
    private val PASSWORD_KEY_NAME = "chessboard_password_key"

    fun getInitializedCipherForEncryption(keyName: String, authenticated: Boolean = true): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the keystore cipher picks a fresh random one that encryptData reads
        // back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyName, authenticated))
        return cipher
    }

    fun getInitializedCipherForDecryption(keyName: String, initializationVector: ByteArray, authenticated: Boolean = true): Cipher {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // 128 is the GCM tag length in bits; a wrong IV or altered ciphertext makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(keyName, authenticated), GCMParameterSpec(128, initializationVector))
        return cipher
    }

    /**
     * The login password as the "password" pref keeps it: encrypted under a key of its own that
     * needs no authentication, since the silent login reads it without a prompt.
     */
    fun encryptPassword(password: String): String =
        Gson().toJson(encryptData(password, getInitializedCipherForEncryption(PASSWORD_KEY_NAME, false)))

    /** The password that [encryptPassword] kept; "" for none, or for one it can't read (such as one kept in plain text before). */
    fun decryptPassword(stored: String): String = runCatching {
        // Text that isn't this JSON makes Gson throw and a tag mismatch makes doFinal throw;
        // runCatching turns both into the default.
        val wrapper = Gson().fromJson(stored, CiphertextWrapper::class.java)
        decryptData(wrapper.ciphertext, getInitializedCipherForDecryption(PASSWORD_KEY_NAME, wrapper.initializationVector, false))
    }.getOrDefault("")

    fun encryptData(plaintext: String, cipher: Cipher): CiphertextWrapper =
        CiphertextWrapper(cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8)), cipher.iv)

    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String =
        String(cipher.doFinal(ciphertext), Charsets.UTF_8)

    private fun getOrCreateSecretKey(keyName: String, authenticated: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE)
        // The keystore must be loaded before use; null because it takes no stream or password.
        keyStore.load(null)
        // An existing key is returned as is, so the authenticated flag only counts when the key is
        // first made.
        keyStore.getKey(keyName, null)?.let { return it as SecretKey }

        val spec = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(authenticated)
            .build()
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(spec)
        return keyGenerator.generateKey()
    }

    fun persistCiphertextWrapperToSharedPrefs(
        ciphertextWrapper: CiphertextWrapper, context: Context, filename: String, mode: Int, prefKey: String
    ) {
        context.getSharedPreferences(filename, mode).edit()
            .putString(prefKey, Gson().toJson(ciphertextWrapper)).apply()
    }

    fun getCiphertextWrapperFromSharedPrefs(
        context: Context, filename: String, mode: Int, prefKey: String
    ): CiphertextWrapper? =
        Gson().fromJson(context.getSharedPreferences(filename, mode).getString(prefKey, null), CiphertextWrapper::class.java)
}
