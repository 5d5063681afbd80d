/*
 * Boots the app through its launch intent and follows the hand-off. The launcher must finish, and
 * the participant form must open with an empty user and show its name field and continue button.
 */
package com.talrinia.cosmoevents.view.launcher

import android.app.Activity
import com.talrinia.cosmoevents.view.participant.ParticipantInfoActivity
import kotlinx.android.synthetic.main.activity_participant_info.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {

    /** Starts the app as Android does, from the manifest's launch intent, and shows the participant form. */
    @Test
    fun startShowsParticipantForm() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The test resolves the class from the manifest's component instead of naming it, so it
        // checks whichever activity is declared as the launcher.
        @Suppress("UNCHECKED_CAST")
        val launcherClass = Class.forName(launch.component!!.className) as Class<Activity>
        val launcher = Robolectric.buildActivity(launcherClass, launch).setup().get()
        assertTrue(launcher.isFinishing)

        // The form is built from the intent the launcher really sent, so the User extra goes
        // through parceling.
        val form = Robolectric.buildActivity(
            ParticipantInfoActivity::class.java, shadowOf(app).nextStartedActivity
        ).setup().get()
        assertEquals("", form.mUser.name)
        assertTrue(form.til_name.isShown && form.btn_continue.isShown)
    }
}
