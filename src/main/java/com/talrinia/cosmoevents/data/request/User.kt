/*
 * A participant's details, passed between screens as a parcelable intent extra; only videoUrl can
 * be reassigned.
 */
package com.talrinia.cosmoevents.data.request

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class User(
    val name: String,
    val email: String,
    var videoUrl: String,
    val phone: String
) : Parcelable
