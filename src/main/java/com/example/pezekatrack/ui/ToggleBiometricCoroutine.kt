/*
 * Stores the biometric toggle in private shared preferences, then pushes the same value into the
 * view model's state.
 */
package com.example.pezekatrack.ui

import android.content.Context

class ToggleBiometricCoroutine (
    private val context: Context,
    private val enabled: Boolean,
    private val model: MainViewModel
) {
    fun execute() {
        val prefs = context.getSharedPreferences("pezeka_prefs", Context.MODE_PRIVATE)
        // apply() writes asynchronously, so the state update below does not wait for the disk
        // write.
        prefs.edit().putBoolean("biometric_enabled", enabled).apply()
        model._isBiometricEnabled.value = enabled
    }
}
