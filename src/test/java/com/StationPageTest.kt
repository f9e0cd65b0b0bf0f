/*
 * Holds openStationPage, which PrerollTest also uses, and tests Rock FM's station page. It checks
 * the title, the hidden search view and the no-playlist alert with the station name styled. It
 * also checks that play with a preroll URL that is not a VAST document plays the station and saves
 * it. A second test runs isValidVastFile against local URLs.
 */
package com

import android.support.v4.media.session.PlaybackStateCompat
import android.text.style.StyleSpan
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.leighton.KZLT.R
import com.socast.common.models.Players
import com.socast.common.objects.AdSettingsAdUnits
import com.socast.common.objects.SettingsDataManager
import com.socast.common.streamCustomization.PrefsHelper
import com.utils.isValidVastFile
import com.welnonex.ui.tabbar.TabBarActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A minimal VAST text with one Ad element, used wherever a valid preroll is wanted.
 */
const val VAST_WITH_AD = """<?xml version="1.0"?><VAST version="3.0"><Ad id="1"><InLine><AdTitle>Ad</AdTitle></InLine></Ad></VAST>"""

/** Launches the app with [preroll] as the preroll URL and Rock FM streaming from [stream], then opens Rock FM's page. */
fun openStationPage(preroll: String, stream: String): TabBarActivity {
    SettingsDataManager.appData = SettingsDataManager.appData!!.copy(adSettingsAdUnits = AdSettingsAdUnits(preroll))
    // Mutates the shared player list in place before launch. Only id 1 gets the new stream URL,
    // and the other players are kept as they are.
    SettingsDataManager.mainData!!.players!!.replaceAll { if (it.id == 1) it.copy(streamUrl = stream) else it }
    val activity = launchApp()
    // Row 0 is Rock FM, the first row in the order rowsAreSectionedInIdOrder checks.
    activity.findViewById<RecyclerView>(R.id.listStations)!!.getChildAt(0).findViewById<View>(R.id.loutRow)!!.performClick()
    val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)!!
    // Tab 1 shows the station page. The result of idleUntil is not checked, so a missing alert
    // surfaces in the caller's own assertions.
    tabs.selectTab(tabs.getTabAt(1))
    idleUntil { activity.findViewById<View>(R.id.textAlert) != null }
    return activity
}

@RunWith(RobolectricTestRunner::class)
class StationPageTest {
    @Test
    fun playWithoutValidPrerollPlaysTheStation() = TestServer(
        mapOf("/rock.wav" to wav(10, 3600), "/preroll" to "no ads today".toByteArray()), setOf("/rock.wav")
    ).use { server ->
        val activity = openStationPage(server.url("/preroll"), server.url("/rock.wav"))
        assertEquals("Rock FM", activity.findViewById<TextView>(R.id.tvTitle1)!!.text)
        assertEquals(View.GONE, activity.searchView.visibility)
        val alert = activity.findViewById<TextView>(R.id.textAlert)!!.text as Spanned
        assertEquals("No playlist is available for Rock FM", alert.toString())
        // The alert must carry exactly one StyleSpan, and it must begin where "Rock FM" begins in
        // the text.
        assertEquals(alert.indexOf("Rock FM"), alert.getSpanStart(alert.getSpans(0, alert.length, StyleSpan::class.java).single()))

        val states = mutableListOf<Int>()
        activity.mediaServiceConnection.playbackState.observeForever { states += it.state }
        activity.findViewById<View>(R.id.btStart)!!.performClick()
        assertTrue(idleUntil { PlaybackStateCompat.STATE_PLAYING in states })
        // saved_stream holds the played station as JSON, and its id must be 1.
        assertEquals(1, Gson().fromJson(PrefsHelper.readString("saved_stream"), Players::class.java).id)
    }

    @Test
    fun isValidVastFileNeedsAVastDocumentWithAnAd() {
        val bodies = mapOf(
            "/ad.xml" to VAST_WITH_AD.toByteArray(),
            "/empty.xml" to """<VAST version="3.0"></VAST>""".toByteArray(),
            "/page.html" to "<html><body><Ad/></body></html>".toByteArray(),
        )
        // Kept outside use so its URLs can still be built after it closes.
        val server = TestServer(bodies)
        server.use {
            assertTrue(server.url("/ad.xml").isValidVastFile())
            assertFalse(server.url("/empty.xml").isValidVastFile())
            assertFalse(server.url("/page.html").isValidVastFile())
            // A path with no body answers 404, which counts as invalid.
            assertFalse(server.url("/missing.xml").isValidVastFile())
        }
        // After close the server no longer answers, so the same URL is invalid.
        assertFalse(server.url("/ad.xml").isValidVastFile())
    }
}
