/*
 * Part of the Firebase stand-ins in stubs/: keeps the one instance of a stand-in that belongs to
 * the default FirebaseApp, and makes a new one when that app is a new one.
 */
package com.google.firebase

internal class StandInInstance<T>(private val create: (FirebaseApp) -> T) {
    private var app: FirebaseApp? = null
    private var instance: T? = null

    @Synchronized
    fun get(): T {
        val current = FirebaseApp.getInstance()
        if (current !== app) {
            app = current
            instance = create(current)
        }
        @Suppress("UNCHECKED_CAST")
        return instance as T
    }
}
