// Stand-in for Firebase Storage, a server that can't be had here: each bucket is a local folder
// under the system property firebase.stubs.dir (default: java.io.tmpdir/firebase-stubs).
// Only the members that the app calls.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class FirebaseStorage private constructor(private val bucket: File) {

    companion object {
        fun getInstance(url: String) = FirebaseStorage(
            File(
                System.getProperty("firebase.stubs.dir", File(System.getProperty("java.io.tmpdir"), "firebase-stubs").path),
                "storage/" + url.removePrefix("gs://").trim('/')
            )
        )
    }

    fun getReference(path: String) = StorageReference(File(bucket, path.trim('/')))
}

class StorageReference internal constructor(private val file: File) {

    fun child(name: String) = StorageReference(File(file, name))

    /**
     * Reads the file behind [uri], throwing when it can't be read, and returns the task that
     * writes it into the bucket; the task fails when the bucket refuses the write.
     */
    fun putFile(uri: Uri): StorageTask<Long> {
        // Reads at once and throws on an unreadable file, whereas Firebase's putFile reports such
        // a failure through the returned task.
        val bytes = File(uri.path!!).readBytes()
        return StorageTask {
            file.parentFile!!.mkdirs()
            file.writeBytes(bytes)
            bytes.size.toLong()
        }
    }

    /**
     * Gives a local file URI, unlike Firebase, whose download URL is an https address.
     */
    val downloadUrl: StorageTask<Uri>
        get() = StorageTask { Uri.fromFile(file) }
}

/**
 * A task whose work runs on the main thread once the caller has attached its listeners: progress
 * first, then success or, on an IOException, failure.
 */
class StorageTask<T> internal constructor(work: () -> T) {
    private val progressListeners = mutableListOf<() -> Unit>()
    private val successListeners = mutableListOf<(T) -> Unit>()
    private val failureListeners = mutableListOf<(Exception) -> Unit>()

    init {
        Handler(Looper.getMainLooper()).post {
            progressListeners.forEach { it() }
            val result = try {
                work()
            } catch (e: IOException) {
                return@post failureListeners.forEach { it(e) }
            }
            successListeners.forEach { it(result) }
        }
    }

    fun addOnSuccessListener(listener: (T) -> Unit) = apply { successListeners += listener }

    fun addOnProgressListener(listener: () -> Unit) = apply { progressListeners += listener }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { failureListeners += listener }

    /** Nothing here cancels a task, so this listener never runs. */
    fun addOnCanceledListener(listener: () -> Unit) = this
}
