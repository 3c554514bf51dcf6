/*
 * Checks that starting the activity alone fills both view models: the stored biometric flag, the
 * signed-in user's notifications and Nova's single opening message.
 */
package com.example.pezekatrack.ui

import android.content.Context
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class MainActivityTest : AppTest() {
    @Test
    fun startGivesBothViewModelsWithSettingsAndNotifications() {
        signIn("u1")
        // This is written before start because onCreate loads the settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("pezeka_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("biometric_enabled", true).commit()
        put("customers/u1/notifications/n1", mapOf("title" to "Loan approved", "createdAt" to Timestamp.now()))

        val activity = start()

        // These are read without waitFor, so the values must already be set when start returns.
        assertTrue(activity.mainViewModel.isBiometricEnabled.value)
        assertEquals(listOf("Loan approved"), activity.mainViewModel.notifications.value.map { it["title"] })
        // Nova shows exactly one message before anything is sent.
        assertEquals(1, activity.novaViewModel.messages.value.size)
    }
}
