/*
 * Tests the station list screen with the four shipped stations. It checks that selecting a row
 * shows its title and description and saves it, and that play and pause move stationSelected
 * between 1 and -1. It checks that search narrows rows case-insensitively and restores them on an
 * empty query. It also checks the sectioned row order, a "Not found" toast for a query with no
 * match, that the left list stops reacting once its view is gone, and that an empty station list
 * still opens the list.
 */
package com

import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.leighton.KZLT.R
import com.socast.common.currentPlayerId
import com.socast.common.mediaService
import com.socast.common.models.Players
import com.socast.common.objects.SettingsDataManager
import com.socast.common.streamCustomization.PrefsHelper
import com.services.PlayerService
import com.google.android.material.tabs.TabLayout
import com.welnonex.ui.tabbar.TabBarActivity
import com.zalnevan.ui.stations.StationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StationsScreenTest {
    private fun list(activity: TabBarActivity): RecyclerView = activity.findViewById(R.id.listStations)!!

    /** Each row as its name, after its header in brackets where it shows one. */
    private fun rows(activity: TabBarActivity): List<String> = (0 until list(activity).childCount).map {
        // Each lookup uses !!, so a row without a header or name view fails the test.
        val row = list(activity).getChildAt(it)
        val header = row.findViewById<TextView>(R.id.tvHeader)!!
        val name = row.findViewById<TextView>(R.id.tvName)!!.text
        // A visible header with empty text yields "[] Weather Line", as rowsAreSectionedInIdOrder
        // expects.
        if (header.visibility == View.VISIBLE) "[${header.text}] $name" else "$name"
    }

    @Test
    fun selectPlayPauseAndSearch() = TestServer(mapOf("/jazz.wav" to wav(10, 3600)), setOf("/jazz.wav")).use { server ->
        val players = SettingsDataManager.mainData!!.players!!
        // Only Jazz Lounge, id 2, gets the local live stream. The list is changed in place before
        // launch.
        players.replaceAll { if (it.id == 2) it.copy(streamUrl = server.url("/jazz.wav")) else it }
        val activity = launchApp()
        val header = activity.findViewById<TextView>(R.id.tvStationTitle)!!
        // The station title header stays hidden until a station is selected.
        assertEquals(View.GONE, header.visibility)

        // Row 1 is Jazz Lounge, whose id is 2.
        list(activity).getChildAt(1).findViewById<View>(R.id.loutRow)!!.performClick()
        idleUntil { currentPlayerId.value == "2" }
        assertEquals(View.VISIBLE, header.visibility)
        assertEquals("Jazz Lounge", header.text)
        assertEquals("Jazz", activity.findViewById<TextView>(R.id.tvDescription)!!.text)
        assertEquals(2, Gson().fromJson(PrefsHelper.readString("saved_stream"), Players::class.java).id)

        val states = mutableListOf<Int>()
        activity.mediaServiceConnection.playbackState.observeForever { states += it.state }
        val play = activity.findViewById<View>(R.id.btStart)!!
        play.performClick()
        assertTrue(idleUntil { PlaybackStateCompat.STATE_PLAYING in states })
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<StationsFragment>().single()
        // While playing, stationSelected is 1, the same as the clicked row's child index.
        assertEquals(1, fragment.stationSelected)
        mediaService!!.playerHolder.pausePlaying()
        assertTrue(idleUntil { states.last() == PlaybackStateCompat.STATE_PAUSED })
        // After the pause, stationSelected returns to -1.
        assertEquals(-1, fragment.stationSelected)

        // The upper-case query still matches Rock FM, whose row keeps its Music header.
        activity.searchView.setQuery("ROCK", false)
        assertTrue(idleUntil { rows(activity) == listOf("[Music] Rock FM") })
        activity.searchView.setQuery("", false)
        // An empty query brings back all four rows.
        assertTrue(idleUntil { rows(activity).size == 4 })
    }

    @Test
    fun rowsAreSectionedInIdOrder() {
        val activity = launchApp()
        assertTrue(idleUntil {
            // Music heads Rock FM and Jazz Lounge, Talk heads City Talk, and Weather Line shows an
            // empty header.
            rows(activity) == listOf("[Music] Rock FM", "Jazz Lounge", "[Talk] City Talk", "[] Weather Line")
        })
    }

    @Test
    fun searchWithNoMatchShowsNotFoundAndTheWholeList() {
        val activity = launchApp()
        activity.searchView.setQuery("polka", false)
        // The condition is never true, so this gives two seconds for the search to run and the
        // toast to show.
        idleUntil(2) { false }
        // A query with no match still leaves all four rows listed.
        assertTrue(ShadowToast.showedToast("Not found"))
        assertEquals(4, rows(activity).size)
    }

    @Test
    fun leftListNoLongerFollowsThePlayer() {
        val activity = launchApp()
        val left = activity.supportFragmentManager.fragments.filterIsInstance<StationsFragment>().single()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)!!
        tabs.selectTab(tabs.getTabAt(1))
        // A null view shows that switching to tab 1 destroyed the left fragment's view.
        assertTrue(idleUntil { left.view == null })
        // The listener is cleared first, so any listener set in reaction to the state changes
        // below would show up.
        left.binding.btStart.setOnClickListener(null)
        activity.playStatus.set(PlaybackStateCompat.STATE_PLAYING)
        // Both the activity's play status and the service's exoplayer flag are switched on, and
        // neither may attach a listener again.
        PlayerService.playerServiceInstance.isExoplayerOn.set(true)
        assertFalse(left.binding.btStart.hasOnClickListeners())
    }

    @Test
    fun noStationsStillOpensTheList() {
        // Empties the shared player list in place before launch.
        SettingsDataManager.mainData!!.players!!.clear()
        val activity = launchApp()
        assertTrue(idleUntil { activity.supportFragmentManager.fragments.any { it is StationsFragment } })
        // With no stations the list exists but has no rows.
        assertEquals(0, list(activity).childCount)
    }
}
