/*
 * Collects a participant's name, email, age, phone and address, and keeps the continue button
 * enabled only while every field passes its check and the terms box is ticked. The User passed in
 * the intent prefills name and email. Each field's watcher re-checks that field and then
 * re-evaluates the whole form through isValid(). On continue, a new User is built from name,
 * email, an empty string and phone, and handed to VideoActivity; age and address gate the button
 * but are not passed on.
 */
package com.talrinia.cosmoevents.view.participant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.talrinia.cosmoevents.R
import com.talrinia.cosmoevents.data.request.User
import com.talrinia.cosmoevents.view.video.VideoActivity
import kotlinx.android.synthetic.main.activity_participant_info.*

class ParticipantInfoActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_USER = "user"
        /**
         * Stores the User under EXTRA_USER; onCreate reads it back with getParcelable, so User
         * must be Parcelable.
         */
        fun start(context: Context, user: User) {
            val intent = Intent(context, ParticipantInfoActivity::class.java)
            intent.putExtra(EXTRA_USER, user)
            context.startActivity(intent)
        }
    }

    lateinit var mUser: User
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_participant_info)
        // The extra is mandatory: if the activity starts without it, the !! throws. The text is
        // set before the watchers are attached, so prefilled values show no error until the user
        // edits them.
        mUser = intent.extras!!.getParcelable(EXTRA_USER)!!
        til_name.editText!!.setText(mUser.name)
        til_email.editText!!.setText(mUser.email)

        til_name.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Clearing the error first means a field that becomes valid drops its stale message.
            // The button state is then recomputed from every field, not just this one.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                til_name.error = null
                if (!isValidName())
                    til_name.error = "Name can't be empty"
                btn_continue.isEnabled = isValid()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        til_email.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                til_email.error = null
                if (!isValidEmail())
                    til_email.error = "Enter valid email address"
                btn_continue.isEnabled = isValid()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        til_age.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                til_age.error = null
                if (!isValidAge())
                    til_age.error = "Age can't be empty"
                btn_continue.isEnabled = isValid()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        til_phone.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Like the other watchers, this one runs on every keystroke, so the error appears as
            // soon as the text drops below the required length.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                til_phone.error = null
                if (!isValidPhone())
                    til_phone.error = "Phone number must be of length 10"
                btn_continue.isEnabled = isValid()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        til_address.editText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                til_address.error = null
                if (!isValidAddress())
                    til_address.error = "Address can't be empty"
                btn_continue.isEnabled = isValid()
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // The span covers index 8 to the end of the string, so only text after the first eight
        // characters opens the dialog.
        val tos = SpannableString(getString(R.string.txt_agree_terms_and_condition))
        tos.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The dialog is created without buttons; it is dismissed by back or an outside
                    // tap.
                    val dialog = AlertDialog.Builder(this@ParticipantInfoActivity)
                        .create()
                    dialog.setTitle("Terms and Condition")
                    dialog.setMessage(getString(R.string.terms_and_condition))
                    dialog.show()
                }
            },
            8,
            tos.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        cb_terms_and_condition.text = tos
        // Without LinkMovementMethod, taps never reach the ClickableSpan and the dialog cannot
        // open.
        cb_terms_and_condition.movementMethod = LinkMovementMethod.getInstance()

        // The initial state is computed once here, because prefilled name and email alone cannot
        // pass without age, phone, address and the checkbox.
        btn_continue.isEnabled = isValid()
        btn_continue.setOnClickListener {
            // Re-checks at click time instead of relying on the enabled flag alone.
            if (isValid()) {
                val user = User(
                    til_name.editText?.text.toString(),
                    til_email.editText?.text.toString(),
                    "",
                    til_phone.editText?.text.toString()
                )
                VideoActivity.start(this, user)
            }
        }

        // The checkbox has no text watcher, so toggling it must refresh the button itself.
        cb_terms_and_condition.setOnCheckedChangeListener { _, _ ->
            btn_continue.isEnabled = isValid()
        }
    }

    // Passes any text of 10 or more characters, e.g. 12 characters passes and 9 fails; the content
    // is not checked for digits.
    private fun isValidPhone(): Boolean {
        return !(til_phone.editText!!.text.isNullOrEmpty()) && til_phone.editText!!.text.length > 9
    }

    // matches() requires the entire text to fit Patterns.EMAIL_ADDRESS, so trailing spaces make it
    // fail.
    private fun isValidEmail(): Boolean {
        return !(til_email.editText!!.text.isNullOrEmpty()) && Patterns.EMAIL_ADDRESS.matcher(
            til_email.editText!!.text
        ).matches()
    }

    private fun isValidAge(): Boolean {
        return !(til_age.editText!!.text.isNullOrEmpty())
    }

    private fun isValidAddress(): Boolean {
        return !(til_address.editText!!.text.isNullOrEmpty())
    }

    private fun isValidName(): Boolean {
        return !(til_name.editText!!.text.isNullOrEmpty())
    }

    private fun isAgreed(): Boolean {
        return cb_terms_and_condition.isChecked
    }

    // The checks short-circuit left to right, so the first failing check ends the evaluation; none
    // of them has side effects, so the order only affects cost.
    private fun isValid(): Boolean {
        return (
                isValidName() &&
                        isValidPhone() &&
                        isValidEmail() &&
                        isValidAge() &&
                        isValidAddress() &&
                        isAgreed()
                )
    }

}
