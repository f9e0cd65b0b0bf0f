/*
 * Looks up the station information layout's views by id once, when the binding is built.
 */
package com.socast.common.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.leighton.KZLT.R

class FragmentStationInformationBinding(root: View) : LayoutBinding(root) {
    val btStart: MaterialButton = view(R.id.btStart)
    val tvTitle1: TextView = view(R.id.tvTitle1)
    val imgStation: ImageView = view(R.id.imgStation)
    val textAlert: TextView = view(R.id.textAlert)

    /** The station's name, shown as the page title. */
    var stationName: String? = null
        set(value) {
            field = value
            // Writes the title view on every set, so assigning the field is how the page title
            // changes; null empties the text.
            tvTitle1.text = value
        }

    companion object {
        /**
         * Always inflates unattached so the binding wraps the layout's own root, then adds that
         * root to the parent by hand when asked.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentStationInformationBinding(
                inflater.inflate(R.layout.fragment_station_information, parent, false)
                    .also { if (attachToParent) parent?.addView(it) }
            )
    }
}
