/*
 * Sign-in stand-in for Firebase Authentication (com.google.firebase.auth), which no registry here
 * serves and which is not rebuilt: there are no passwords and no server. Nobody is signed in until
 * a caller (a test, or whoever runs the start) signs a uid in with signIn.
 */
package com.google.firebase.auth

import com.google.firebase.FirebaseApp
import com.google.firebase.StandInInstance

class FirebaseAuth private constructor(val app: FirebaseApp) {
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Real Firebase Auth has no such method; no credential is checked.
     */
    fun signIn(uid: String) {
        currentUser = FirebaseUser(uid)
    }

    companion object {
        private val instance = StandInInstance(::FirebaseAuth)

        @JvmStatic
        fun getInstance() = instance.get()
    }
}

class FirebaseUser internal constructor(val uid: String)
