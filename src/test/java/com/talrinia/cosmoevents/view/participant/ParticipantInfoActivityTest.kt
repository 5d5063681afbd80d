/*
 * Drives the participant form under Robolectric. It covers pre-filling from the User extra, live
 * per-field errors, the terms link and its dialog, and when continue turns on and what it sends to
 * the video screen. Every test builds the form through openForm, from the intent that
 * ParticipantInfoActivity.start produces.
 */
package com.talrinia.cosmoevents.view.participant

import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.talrinia.cosmoevents.R
import com.talrinia.cosmoevents.data.request.User
import com.talrinia.cosmoevents.view.video.VideoActivity
import kotlinx.android.synthetic.main.activity_participant_info.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ParticipantInfoActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * A bare Activity acts as the caller, so the form receives start's own intent with its User
     * extra.
     */
    private fun openForm(user: User): ParticipantInfoActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ParticipantInfoActivity.start(caller, user)
        return Robolectric.buildActivity(
            ParticipantInfoActivity::class.java, shadowOf(caller).nextStartedActivity
        ).setup().get()
    }

    @Test
    fun prefillsNameAndEmailWithoutErrors() {
        val form = openForm(User("Ann", "ann@example.com", "", ""))
        assertEquals("Ann", form.til_name.editText!!.text.toString())
        assertEquals("ann@example.com", form.til_email.editText!!.text.toString())
        assertNull(form.til_name.error)
        assertNull(form.til_email.error)
    }

    @Test
    fun eachFieldShowsItsErrorWhileInvalid() = with(openForm(User("", "", "", ""))) {
        listOf(
            Triple(til_name, "", "Ann"),
            Triple(til_email, "ann@example", "ann@example.com"),
            Triple(til_age, "", "30"),
            Triple(til_phone, "012345678", "0123456789"),
            Triple(til_address, "", "1 Main St")
        ).forEach { (field, invalid, valid) ->
            field.editText!!.setText("x")
            // The 'x' written just before makes this a real change even where the invalid value is
            // the empty starting text, as for name, age and address.
            field.editText!!.setText(invalid)
            // The hint serves as the assertion message, naming the field that failed.
            assertNotNull(field.hint.toString(), field.error)
            field.editText!!.setText(valid)
            assertNull(field.hint.toString(), field.error)
        }
    }

    @Test
    fun termsLinkOpensTermsDialog() {
        val form = openForm(User("", "", "", ""))
        val text = form.cb_terms_and_condition.text as Spanned
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        // The clickable span starts at offset 8 and runs to the end of the text, so the first
        // eight characters do not open the dialog.
        assertEquals(8, text.getSpanStart(link))
        assertEquals(text.length, text.getSpanEnd(link))

        link.onClick(form.cb_terms_and_condition)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The title is compared with a literal, while the message must equal the
        // terms_and_condition string.
        assertEquals("Terms and Condition", dialog.findViewById<TextView>(R.id.alertTitle)!!.text)
        assertEquals(
            form.getString(R.string.terms_and_condition),
            dialog.findViewById<TextView>(android.R.id.message)!!.text
        )
    }

    @Test
    fun continueNeedsValidFieldsAndTermsThenOpensVideoScreen() {
        val form = openForm(User("Ann", "ann@example.com", "", ""))
        // Name and email are pre-filled, yet continue stays off until age, phone, address and the
        // terms box are all valid too.
        assertFalse(form.btn_continue.isEnabled)
        form.til_age.editText!!.setText("30")
        form.til_phone.editText!!.setText("0123456789")
        form.til_address.editText!!.setText("1 Main St")
        assertFalse(form.btn_continue.isEnabled)

        form.cb_terms_and_condition.isChecked = true
        assertTrue(form.btn_continue.isEnabled)
        // Breaking one field again turns continue off, so its state is rechecked on every edit
        // rather than latched.
        form.til_email.editText!!.setText("ann")
        assertFalse(form.btn_continue.isEnabled)
        form.til_email.editText!!.setText("ann@example.com")

        form.btn_continue.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, started.component!!.className)
        // The sent User keeps the name, the email and the typed phone, with videoUrl still empty;
        // age and address do not travel in it.
        assertEquals(
            User("Ann", "ann@example.com", "", "0123456789"),
            started.getParcelableExtra<User>("user")
        )
    }
}
