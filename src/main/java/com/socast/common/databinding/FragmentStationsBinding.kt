/*
 * Looks up the stations screen's views by id once, when the binding is built; a missing id throws
 * at construction rather than on first use.
 */
package com.socast.common.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.leighton.KZLT.R

class FragmentStationsBinding(root: View) : LayoutBinding(root) {
    val btStart: MaterialButton = view(R.id.btStart)
    val tvTitle1: TextView = view(R.id.tvTitle1)
    val imgStation: ImageView = view(R.id.imgStation)
    val loutNowPlaying: LinearLayout = view(R.id.loutNowPlaying)
    val tvDescription: TextView = view(R.id.tvDescription)
    val tvStationTitle: TextView = view(R.id.tvStationTitle)
    val listStations: RecyclerView = view(R.id.listStations)
}
