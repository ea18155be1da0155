/*
 * Fingerprint unlock with the platform's own biometric API (android.hardware.biometrics): whether
 * this phone can unlock with a strong biometric right now, and the system prompt that asks for it.
 * Both need Android 11 (API 30) or newer; on older phones fingerprint unlock is simply not offered.
 */
package com.sollelor.juniorcollege

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/** True when the phone has a strong biometric (fingerprint) enrolled and ready to unlock with. */
fun fingerprintAvailable(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    val manager = context.getSystemService(BiometricManager::class.java) ?: return false
    return manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
        BiometricManager.BIOMETRIC_SUCCESS
}

/**
 * Shows the system fingerprint prompt over [activity]; [onSuccess] runs on the main thread when a
 * fingerprint is accepted. Cancelling ("Use PIN") or failing leaves the PIN field to the user.
 */
fun askFingerprint(activity: Activity, onSuccess: () -> Unit) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    val executor = activity.mainExecutor
    BiometricPrompt.Builder(activity)
        .setTitle("Unlock the app")
        .setSubtitle("Touch the fingerprint sensor")
        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        .setNegativeButton("Use PIN", executor) { _, _ -> }
        .build()
        .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                onSuccess()
            }
        })
}
