/*
 * Builds the pieces of a biometric prompt: a BiometricPrompt whose callback hands errors and
 * success to the given lambdas on the activity's main executor, and the PromptInfo to pass to
 * authenticate.
 */
package com.lanredor.Chessboard.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import com.lanredor.Chessboard.R

object BiometricPromptUtils {
    /** A prompt whose errors go to processFail and whose success goes to processSuccess. */
    fun createBiometricPrompt(
        activity: AppCompatActivity,
        processFail: (String) -> Unit,
        processSuccess: (BiometricPrompt.AuthenticationResult) -> Unit
    ): BiometricPrompt {
        // onAuthenticationFailed isn't overridden, so a rejected attempt reaches neither lambda;
        // pressing the negative button arrives as an error.
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                processFail(errString.toString())
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                processSuccess(result)
            }
        }
        return BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
    }

    fun createPromptInfo(activity: AppCompatActivity): BiometricPrompt.PromptInfo =
        BiometricPrompt.PromptInfo.Builder().apply {
            setTitle(activity.getString(R.string.prompt_info_title))
            setSubtitle(activity.getString(R.string.prompt_info_subtitle))
            setConfirmationRequired(false)
            // A negative button text is required here, since device credentials aren't allowed as
            // a fallback.
            setNegativeButtonText(activity.getString(R.string.prompt_info_use_app_password))
        }.build()
}
