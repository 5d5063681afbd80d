// Stand-in for Firebase Storage, a server that can't be had here: each bucket is a local folder
// under the system property firebase.stubs.dir (default: java.io.tmpdir/firebase-stubs).
// Only the members that the app calls.
package com.google.firebase.storage

import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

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

    /** Copies the file behind [uri] into the bucket; throws when it can't be read. */
    fun putFile(uri: Uri): StorageTask<Long> {
        val bytes = File(uri.path!!).readBytes()
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return StorageTask(bytes.size.toLong())
    }

    val downloadUrl: StorageTask<Uri>
        get() = StorageTask(Uri.fromFile(file))
}

/** A finished task; its listeners run on the main thread once the caller has attached them. */
class StorageTask<T> internal constructor(result: T) {
    private val progressListeners = mutableListOf<(T) -> Unit>()
    private val successListeners = mutableListOf<(T) -> Unit>()

    init {
        Handler(Looper.getMainLooper()).post {
            progressListeners.forEach { it(result) }
            successListeners.forEach { it(result) }
        }
    }

    fun addOnSuccessListener(listener: (T) -> Unit) = apply { successListeners += listener }

    fun addOnProgressListener(listener: (T) -> Unit) = apply { progressListeners += listener }

    /** The copy is done before the task exists, so nothing can cancel it. */
    fun addOnCanceledListener(listener: () -> Unit) = this
}
