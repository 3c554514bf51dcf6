package com.example.pezekatrack

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Runs before MainActivity is created, so Firebase is set up before the view models use it.
 */
class PezekaApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // On a device FirebaseInitProvider does this before any activity; Robolectric starts no
        // content providers, so the app does it from the google-services values in res/values.
        FirebaseApp.initializeApp(this)
    }
}
