package com

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.support.v4.media.MediaMetadataCompat
import com.services.PlayerService
import com.socast.common.currentItem
import com.socast.common.currentPlayerId
import com.socast.common.objects.SettingsDataManager
import com.squareup.picasso.PicassoProvider
import com.welnonex.ui.tabbar.TabBarActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Does the host's part: installs the manifest's provider, starts PlayerService, launches TabBarActivity. */
fun launchApp(): TabBarActivity {
    // Robolectric keeps static state between tests; a new process would start without it.
    currentItem = MediaMetadataCompat.Builder().build()
    // Clears the station chosen by an earlier test.
    currentPlayerId.value = null
    SettingsDataManager.playerData = null
    // Robolectric doesn't install manifest providers, and Picasso sets itself up through this one.
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.leighton.KZLT.com.squareup.picasso")
    // Flags 0 and start id 1, as for the first start of a new process.
    Robolectric.buildService(PlayerService::class.java).create().startCommand(0, 1)
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val activity = Robolectric.buildActivity(TabBarActivity::class.java, launch).setup().get()
    // The result is ignored, so the activity may be returned before any fragment is attached.
    idleUntil { activity.supportFragmentManager.fragments.isNotEmpty() }
    return activity
}

/** Runs the main looper with the clock moving until [done], for at most [seconds] of real time. */
fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    // The limit is wall-clock time. Each pass advances the looper clock 50 ms, so looper time
    // outruns real time.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        if (done()) return true
        // Gives background threads such as the player's and the server's real time to run.
        Thread.sleep(10)
    }
    return false
}

/** The texts of the visible text views under [view], in order. */
fun texts(view: View): List<String> = when {
    // A hidden view hides all of its children's texts.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
