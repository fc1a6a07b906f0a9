/*
 * Forwards a biometric prompt's outcome to the web page as a "biometric-result" event, sending
 * "true" on success and "false" otherwise.
 */
package app.renrinor

import androidx.biometric.BiometricPrompt

class BiometricResultCallback(private val webAppInterface: MainActivity.WebAppInterface) : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            webAppInterface.sendEvent("biometric-result", "true")
        }

        /**
         * Runs for each rejected attempt while the prompt stays open, so "false" may come before a
         * later "true".
         */
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            webAppInterface.sendEvent("biometric-result", "false")
        }

        /**
         * Cancellation and lockout also arrive here and send the same "false".
         */
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            webAppInterface.sendEvent("biometric-result", "false")
        }
    }
