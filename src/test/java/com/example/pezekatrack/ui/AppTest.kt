package com.example.pezekatrack.ui

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.ai.GenerativeModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app as a device would, with the Firebase stand-ins as its back office. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Looked up on each use, because the instance belongs to the current FirebaseApp and tearDown
     * clears that app.
     */
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    @After
    fun tearDown() {
        // Reset after each test, so no reply queue or stored document carries into the next test.
        GenerativeModel.responder = null
        FirebaseApp.clearInstancesForTest()
    }

    fun signIn(uid: String) = FirebaseAuth.getInstance().signIn(uid)

    /**
     * setup() takes the activity through create, start and resume, so onCreate has run when this
     * returns.
     */
    fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Writes a document as the back office would. */
    fun put(path: String, data: Map<String, Any?>) = runBlocking { document(path).set(data).await() }

    fun read(path: String): Map<String, Any>? = runBlocking { document(path).get().await().data }

    /**
     * "customers/u1/notifications/n1" gives collection "customers/u1/notifications" and document
     * "n1".
     */
    private fun document(path: String) = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

    /** Runs the main looper, where the app's coroutines resume, until [condition] holds. */
    fun waitFor(condition: () -> Boolean) {
        // At most 500 rounds with a 10 ms pause each, so about 5 seconds before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }
}
