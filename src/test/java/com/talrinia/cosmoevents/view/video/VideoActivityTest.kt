/*
 * Exercises the video screen: the greeting, the guidelines dialog, storage permission handling
 * through Dexter, and uploading picked or recorded videos. FirebaseDatabase and FirebaseStorage
 * here keep their data as files under the system property firebase.stubs.dir, which each test
 * points at its own temporary folder. Uploads and database records are therefore checked by
 * reading those files. Posted main-looper work, including the storage tasks and the Dexter
 * callbacks, runs when idle() drains the looper, so tests idle after each action whose effect they
 * check.
 */
package com.talrinia.cosmoevents.view.video

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.karumi.dexter.DexterActivity
import com.talrinia.cosmoevents.R
import com.talrinia.cosmoevents.data.request.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowActivity.IntentForResult
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoActivityTest {

    /**
     * Each test gets a new folder, removed afterwards, so stored files never carry over between
     * tests.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var video: VideoActivity

    @Before
    fun openVideoScreen() {
        // The property is set before the screen is built, because the Firebase classes read it
        // each time getInstance is called.
        System.setProperty("firebase.stubs.dir", folder.root.path)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        VideoActivity.start(caller, User("Ann", "ann@example.com", "", "0123456789"))
        video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(caller).nextStartedActivity)
            .setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Used only while the permission is not granted, where the click starts Dexter's permission
     * activity; the returned intent is therefore that request, not the camera or the picker.
     */
    private fun tap(button: Int): Intent {
        video.findViewById<View>(button).performClick()
        idle()
        return shadowOf(video).nextStartedActivity
    }

    /**
     * With the permission granted first, the click opens the camera or the picker for a result,
     * and that request is returned.
     */
    private fun tapGranted(button: Int): IntentForResult {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        video.findViewById<View>(button).performClick()
        return shadowOf(video).nextStartedActivityForResult
    }

    private fun assertCamera(started: IntentForResult) {
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.action)
        assertEquals(VideoActivity.CAPTURE_VIDEO, started.requestCode)
    }

    /**
     * After a denial, true means Android would still ask again, while false marks the denial as
     * permanent.
     */
    private fun setRationale(show: Boolean) = shadowOf(app.packageManager)
        .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, show)

    private fun denyInDexter(dexterIntent: Intent) {
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, dexterIntent).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        // Earlier starts are cleared so that later nextStartedActivity checks see only what the
        // denial itself triggers.
        shadowOf(app).clearNextStartedActivities()
        dexter.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        idle()
    }

    /**
     * Gives null when no snackbar is on screen.
     */
    private fun snackbarText() = video.findViewById<TextView>(R.id.snackbar_text)?.text?.toString()

    /**
     * Walks the whole temporary folder, so it finds both database records and stored videos.
     */
    private fun storedFiles() = folder.root.walk().filter { it.isFile }.toList()

    @Test
    fun welcomesUserByName() {
        // A newline separates the greeting from the name.
        assertEquals("Hello, \nAnn", video.findViewById<TextView>(R.id.name).text.toString())
    }

    @Test
    fun guidelinesLinkOpensGuidelinesDialog() {
        val text = video.findViewById<TextView>(R.id.tv_guidelines).text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("guidelines", text.substring(text.getSpanStart(link), text.getSpanEnd(link)))

        link.onClick(video.findViewById(R.id.tv_guidelines))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Guidelines", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals(video.getString(R.string.guidelines), dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun recordOpensCameraWithPermission() {
        assertCamera(tapGranted(R.id.btn_record))
    }

    @Test
    fun uploadOpensVideoPickerWithPermission() {
        val started = tapGranted(R.id.btn_upload)
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals("video/*", started.intent.type)
        assertEquals(VideoActivity.PICK_VIDEO, started.requestCode)
    }

    @Test
    fun onlyPermanentDenialShowsSettingsDialog() {
        // A denial while the rationale would still show is a plain denial and must not bring up
        // the settings dialog.
        setRationale(true)
        denyInDexter(tap(R.id.btn_record))
        assertNull(ShadowDialog.getLatestDialog())

        // With no rationale the denial counts as permanent and brings up the dialog, reached here
        // from upload rather than record.
        setRationale(false)
        denyInDexter(tap(R.id.btn_upload))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(video.getString(R.string.title_storage_permission), dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals(
            video.getString(R.string.storage_permission_rationale),
            dialog.findViewById<TextView>(android.R.id.message)!!.text
        )
        // The positive button opens this app's details page in system settings and closes the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val settings = shadowOf(video).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:" + app.packageName), settings.data)
        assertFalse(dialog.isShowing)

        // The negative button only dismisses the dialog, and nothing is started afterwards.
        denyInDexter(tap(R.id.btn_record))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(video).nextStartedActivity)
    }

    @Test
    fun uploadsChosenVideosAndRecordsUserWithEach() {
        // Two videos with the same file name: each record keeps the URL of its own upload.
        val clips = (1..2).map { File(folder.newFolder("picked$it"), "clip.mp4").apply { writeBytes(byteArrayOf(it.toByte(), 2)) } }
        // The two clips differ only in their first byte, 1 and 2, so their contents tell the
        // uploads apart.
        for (clip in clips) {
            // receiveResult delivers the picker's answer as though the user had chosen this file.
            shadowOf(video).receiveResult(tapGranted(R.id.btn_upload).intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
            idle()
        }
        // Once both uploads finish, the progress bar is hidden and the success message shows.
        assertEquals(View.GONE, video.findViewById<View>(R.id.progressbar).visibility)
        assertEquals(video.getString(R.string.msg_video_upload), snackbarText())

        val uploaded = storedFiles().filter { it.name == "value" }.map { it.readText() }.map { record ->
            assertTrue(record, record.contains("Ann"))
            // The stored URL is the file URI that downloadUrl gives, so its path points at the
            // uploaded copy.
            File(Uri.parse(Regex("videoUrl=([^,]+),").find(record)!!.groupValues[1]).path!!)
        }
        uploaded.forEach { assertTrue(it.path, it.path.contains("/videos/") && it.name == "clip.mp4") }
        // Comparing byte contents as sets, [1, 2] and [2, 2], shows that both uploads survived and
        // the second did not overwrite the first.
        assertEquals(clips.map { it.readBytes().toList() }.toSet(), uploaded.map { it.readBytes().toList() }.toSet())
    }

    @Test
    fun cancelledResultDoesNothingAndFailedUploadOffersRetry() {
        // A cancelled camera result shows no message and stores nothing.
        shadowOf(video).receiveResult(tapGranted(R.id.btn_record).intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(snackbarText())
        assertTrue(storedFiles().isEmpty())

        // A URI to a file that does not exist makes putFile throw while reading it, before any
        // upload task exists.
        val missing = Uri.fromFile(File(folder.root, "missing.mp4"))
        shadowOf(video).receiveResult(tapGranted(R.id.btn_record).intent, Activity.RESULT_OK, Intent().setData(missing))
        idle()
        assertEquals(video.getString(R.string.msg_video_upload_failure), snackbarText())
        assertTrue(storedFiles().isEmpty())

        // The snackbar's retry action opens the camera for a result.
        video.findViewById<View>(R.id.snackbar_action).performClick()
        assertCamera(shadowOf(video).nextStartedActivityForResult)
        idle()

        // The storage refuses the write: a file stands where its folder would be.
        folder.newFile("storage")
        // This clip is readable though empty, so the failure comes from the write and is reported
        // through the task's failure listeners.
        val clip = folder.newFile("clip.mp4")
        shadowOf(video).receiveResult(tapGranted(R.id.btn_upload).intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        idle()
        // The progress bar is hidden on failure just as on success.
        assertEquals(View.GONE, video.findViewById<View>(R.id.progressbar).visibility)
        assertEquals(video.getString(R.string.msg_video_upload_failure), snackbarText())
        // Retry still opens the camera, even though this video came from the picker.
        video.findViewById<View>(R.id.snackbar_action).performClick()
        assertCamera(shadowOf(video).nextStartedActivityForResult)
    }
}
