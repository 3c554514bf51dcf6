/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase.storage), which no registry here
 * serves: each object is kept as a file at its path under the app's files folder, and its download
 * URL is that file's file:// Uri.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class FirebaseStorage private constructor(private val root: File) {
    val reference: StorageReference get() = StorageReference(root, "")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage(FirebaseApp.getInstance().applicationContext.filesDir)
    }
}

class StorageReference internal constructor(private val root: File, private val path: String) {
    private val file get() = File(root, path)

    fun child(path: String) = StorageReference(root, "${this.path}/$path".trim('/'))

    /**
     * Writes before returning a finished Task, unlike the service's UploadTask, which completes
     * later.
     */
    fun putBytes(bytes: ByteArray): Task<Void> = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(null)
    } catch (e: IOException) {
        Tasks.forException(e)
    }

    /** Fails, as the service does, when nothing was put at this path. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(FileNotFoundException("Object does not exist at location: $path"))
}
