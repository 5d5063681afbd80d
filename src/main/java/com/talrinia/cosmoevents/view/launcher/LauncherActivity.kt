/*
 * Forwards straight to the participant form and then closes, so this activity does nothing but
 * route the app's start.
 */
package com.talrinia.cosmoevents.view.launcher

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrinia.cosmoevents.data.request.User
import com.talrinia.cosmoevents.view.participant.ParticipantInfoActivity

// Sign-in is not part of this app, so the form opens with a User of empty fields.
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ParticipantInfoActivity.start(this, User("", "", "", ""))
        // Finishing means Back from the form does not return to this empty screen.
        finish()
    }
}
