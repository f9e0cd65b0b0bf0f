/*
 * Looks up the ad layout's player view, pause button and time label by id when the binding is
 * built.
 */
package com.socast.common.databinding

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import com.leighton.KZLT.R

class GoogleImaAdsBinding(root: View) : LayoutBinding(root) {
    val playerView: PlayerView = view(R.id.playerView)
    val buttonPause: ImageButton = view(R.id.buttonPause)
    val tvTime: TextView = view(R.id.tvTime)
}
