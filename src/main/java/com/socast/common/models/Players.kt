/*
 * Parcelable station model that is written and read by hand. writeToParcel and createFromParcel
 * must keep the same field order. Null strings read back as empty for the non-null fields.
 */
package com.socast.common.models

import android.os.Parcel
import android.os.Parcelable

/** A radio station of the app settings; every field has a default so Gson keeps them non-null. */
data class Players(
    val id: Int = 0,
    val name: String = "",
    val genre: String? = null,
    val logo: String? = null,
    val logoAppBrandingBar: String? = null,
    val group: String = "",
    val streamUrl: String = "",
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
        dest.writeString(genre)
        dest.writeString(logo)
        dest.writeString(logoAppBrandingBar)
        dest.writeString(group)
        dest.writeString(streamUrl)
    }

    companion object CREATOR : Parcelable.Creator<Players> {
        /**
         * Reads in write order: id, name, genre, logo, branding logo, group, stream URL. Adding a
         * field means changing both methods at the same position.
         */
        override fun createFromParcel(source: Parcel) = Players(
            source.readInt(), source.readString() ?: "", source.readString(), source.readString(),
            source.readString(), source.readString() ?: "", source.readString() ?: ""
        )

        override fun newArray(size: Int) = arrayOfNulls<Players>(size)
    }
}
