/*
 * Lets a signed-in user record a video or pick one from the device, uploads it to Firebase Storage
 * and then stores a database record of the user with the video's download link. The companion's
 * start puts the User into the launching Intent, and onCreate reads it back before any button can
 * be used. Both buttons first go through a Dexter permission check and then hand off to an
 * external activity. onActivityResult uploads the returned Uri, and only after the upload succeeds
 * and its download URL resolves does insertRecord write to the database.
 */
package com.talrinia.cosmoevents.view.video

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.talrinia.cosmoevents.R
import com.talrinia.cosmoevents.data.request.User
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import java.util.UUID

class VideoActivity: AppCompatActivity() {

    private lateinit var mStorage: FirebaseStorage
    /**
     * Folder under which every upload is placed, set once in onCreate from mStorage.
     */
    private lateinit var mStorageReference: StorageReference
    /**
     * User passed in by start; insertRecord sets its videoUrl and writes the whole object, so this
     * instance keeps the last uploaded URL.
     */
    private lateinit var mUser: User

    companion object {
        /**
         * Request codes for the camera and the picker; onActivityResult handles both the same way.
         */
        const val CAPTURE_VIDEO = 1
        const val PICK_VIDEO = 2

        private const val USER = "user"

        /**
         * Puts the user in the extras under USER, which onCreate requires, so the activity should
         * be launched through this method.
         */
        fun start(context: Context, user: User) {
            val intent = Intent(context, VideoActivity::class.java)
            intent.putExtra(USER, user)

            context.startActivity(intent)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)


        // Throws if the extras or the User are absent, so the activity fails at creation rather
        // than later when the name is shown or a record is written.
        mUser = intent.extras!!.getParcelable<User>(USER)!!
        mStorage = FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com/")
        mStorageReference = mStorage.getReference("/videos/")

        findViewById<MaterialButton>(R.id.btn_record)
            .setOnClickListener {
                // On a grant the camera is opened; on a permanent denial the user is steered to
                // the settings dialog, and an ordinary denial does nothing.
                Dexter.withActivity(this).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(object : PermissionListener{
                        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                            recordVideo()
                        }
                        override fun onPermissionRationaleShouldBeShown(
                            permission: PermissionRequest?,
                            token: PermissionToken?
                        ) {
                            // Continues the request straight away, without showing any rationale
                            // first.
                            token!!.continuePermissionRequest()

                        }
                        override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                            if (response!!.isPermanentlyDenied) showSettingDialog()

                        }
                    })
                    .withErrorListener {
                        // Dexter reports request errors here; the error is only shown as a toast.
                        error -> Toast.makeText(this, "error $error", Toast.LENGTH_LONG).show()
                    }
                    .check()
            }

        val txtWelcome = findViewById<TextView>(R.id.name)
        txtWelcome.text = "Hello, \n${mUser.name}"

        findViewById<MaterialButton>(R.id.btn_upload)
            .setOnClickListener {
                // Same permission flow as the record button, but a grant opens the picker.
                Dexter.withActivity(this).withPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    .withListener(object : PermissionListener{
                        override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                            uploadVideo()
                        }
                        override fun onPermissionRationaleShouldBeShown(
                            permission: PermissionRequest?,
                            token: PermissionToken?
                        ) {
                            token!!.continuePermissionRequest()

                        }
                        override fun onPermissionDenied(response: PermissionDeniedResponse?) {
                            if (response!!.isPermanentlyDenied) showSettingDialog()

                        }
                    })
                    .withErrorListener {
                            error -> Toast.makeText(this, "error $error", Toast.LENGTH_LONG).show()
                    }
                    .check()

            }

        // The span runs from index 14, the "g" of "guidelines", to indexOf("before ") - 1 = 25 - 1
        // = 24 with an exclusive end, so it covers characters 14 to 23, exactly "guidelines".
        val pleaseFollow = "Please follow guidelines before submitting your video for audition"
        val spannableString = SpannableString(pleaseFollow)
        val clickableSpan = object: ClickableSpan(){
            override fun onClick(widget: View) {
                val dialog = AlertDialog.Builder(this@VideoActivity).create()
                dialog.setTitle("Guidelines")
                dialog.setMessage(getString(R.string.guidelines))
                dialog.show()
            }


        }

        // Makes the word "guidelines" clickable
        spannableString.setSpan(clickableSpan, 14, pleaseFollow.indexOf("before ") -1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val txtGuidelines = findViewById<TextView>(R.id.tv_guidelines)

        txtGuidelines.setText(spannableString)
        // LinkMovementMethod is what routes taps on the span to its onClick; without it the text
        // would not respond.
        txtGuidelines.movementMethod = LinkMovementMethod.getInstance()

    }

    fun uploadVideo(){
        val intent = Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        intent.type = "video/*"
        // The result comes back to onActivityResult under PICK_VIDEO.
        startActivityForResult(intent, PICK_VIDEO)
    }

    fun showSettingDialog(){
        // Shown only after a permanent denial, when the system no longer prompts; the positive
        // button leads to the app's settings page.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.title_storage_permission))
            .setMessage(getString(R.string.storage_permission_rationale))
            .setPositiveButton(
                getString(R.string.txt_settings)
            ) { dialog, _ ->
                dialog.dismiss()
                openSettings()
            }
            .setNegativeButton(
                getString(R.string.txt_cancel)
            ) { dialog, _ -> dialog.dismiss() }
            .show()
    }
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri

        // Code 101 matches neither CAPTURE_VIDEO nor PICK_VIDEO, so its result is ignored by
        // onActivityResult.
        startActivityForResult(intent, 101)
    }

    fun recordVideo(){
        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
        // The camera app returns the recorded video's Uri in the result Intent, which
        // onActivityResult uploads.
        startActivityForResult(intent, CAPTURE_VIDEO)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and other request codes, such as 101 from the settings page, do
        // nothing.
        if ((requestCode == CAPTURE_VIDEO || requestCode == PICK_VIDEO) && resultCode == RESULT_OK){
            // The object is the URI's last path segment in a new folder of its own under /videos/,
            // so a later upload ending in the same segment can't replace the earlier object.
            val uri  = data!!.data
            val storageReference = mStorageReference.child("${UUID.randomUUID()}/${uri!!.lastPathSegment!!}")
            try{
                // The try only catches exceptions thrown while starting the upload; errors during
                // the transfer arrive through the failure listener instead.
                storageReference.putFile(uri)
                    .addOnSuccessListener {
                        val progressbar = findViewById<ProgressBar>(R.id.progressbar)
                        progressbar.visibility = View.GONE
                        // LENGTH_INDEFINITE keeps the confirmation on screen until the user taps
                        // OK.
                        val snackbar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), getString(R.string.msg_video_upload),
                            Snackbar.LENGTH_INDEFINITE)
                        snackbar.setAction("OK") { snackbar.dismiss() }
                            .show()

                        // The download URL is fetched only after the upload succeeds, so no
                        // database record is written for a failed or cancelled upload.
                        storageReference.downloadUrl.addOnSuccessListener {
                            insertRecord(it.toString())
                        }
                    }
                    .addOnProgressListener {
                        // Each progress event shows the bar again. Success or failure hides it.
                        val progressbar = findViewById<ProgressBar>(R.id.progressbar)
                        progressbar.visibility = View.VISIBLE
                    }
                    .addOnCanceledListener {
                        // A cancelled upload shows the failure message with a retry that opens the
                        // camera again.
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), getString(R.string.msg_video_upload_failure),
                            Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.txt_retry)) {

                                recordVideo()
                            }.show()
                    }
                    .addOnFailureListener {
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                        // Hides the bar that progress events made visible, then offers a retry
                        // that records a new video.
                        Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), getString(R.string.msg_video_upload_failure),
                            Snackbar.LENGTH_LONG)
                            .setAction(getString(R.string.txt_retry)) { recordVideo() }.show()
                    }
            }catch(e: Exception){
                Snackbar.make(findViewById<CoordinatorLayout>(R.id.container), getString(R.string.msg_video_upload_failure),
                    Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.txt_retry)) { recordVideo() }.show()
            }



        }

    }

    /**
     * Writes the user, carrying the new URL, as a fresh child of the database root.
     */
    fun insertRecord(url: String){
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.getReference()
        // push() creates a new unique key on the client, so each call adds a separate record
        // instead of overwriting an earlier one.
        val newRef = databaseReference.push()
        val id = newRef.key
        mUser.videoUrl = url
        // Writes at the pushed key through a child path of the root, which is the same location as
        // newRef.
        val userRef = databaseReference.child(id!!)
        userRef.setValue(mUser)

    }
}
