// Stand-in for the Firebase Realtime Database, a server that can't be had here: each path is a
// local folder under the system property firebase.stubs.dir (default: java.io.tmpdir/firebase-stubs),
// and its file "value" holds the text of the value set there. Only the members that the app calls.
package com.google.firebase.database

import java.io.File
import java.util.UUID

class FirebaseDatabase private constructor(private val root: File) {

    companion object {
        fun getInstance() = FirebaseDatabase(
            File(
                System.getProperty("firebase.stubs.dir", File(System.getProperty("java.io.tmpdir"), "firebase-stubs").path),
                "database"
            )
        )
    }

    fun getReference() = DatabaseReference(root, null)
}

class DatabaseReference internal constructor(private val folder: File, val key: String?) {

    fun push() = child(UUID.randomUUID().toString())

    fun child(path: String) = DatabaseReference(File(folder, path), path.substringAfterLast('/'))

    fun setValue(value: Any?) {
        folder.mkdirs()
        // Writes the value's toString text, whereas Firebase stores an object's fields as child
        // values and returns a Task.
        File(folder, "value").writeText(value.toString())
    }
}
