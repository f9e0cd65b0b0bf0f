/*
 * Exercises GoogleIMAAdsActivity, the preroll screen, with its ad URL taken from the ad units of
 * SettingsDataManager.appData and served locally. One test checks that the pause button toggles
 * its icon and that the screen finishes with RESULT_OK and the station. Another checks that the
 * first play tap on a station page requests a preroll and, once the result is fed back, plays
 * station 1. A third checks that pausing while the ad buffers keeps the screen open after it
 * becomes ready.
 */
package com

import android.app.Activity
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import com.leighton.KZLT.R
import com.services.PlayerService
import com.socast.common.models.Players
import com.socast.common.objects.AdSettingsAdUnits
import com.socast.common.objects.SettingsDataManager
import com.welnonex.GoogleIMAAdsActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import com.utils.Util

@RunWith(RobolectricTestRunner::class)
class PrerollTest {
    /** Runs the preroll screen of [intent] until it finishes; returns it. */
    private fun runPreroll(intent: Intent, checks: (GoogleIMAAdsActivity) -> Unit = {}): GoogleIMAAdsActivity {
        // setup() takes the activity through create, start, resume and visible before any checks
        // run.
        val ad = Robolectric.buildActivity(GoogleIMAAdsActivity::class.java, intent).setup().get()
        checks(ad)
        // Fails the test if the screen has not finished within idleUntil's default ten seconds.
        assertTrue(idleUntil { ad.isFinishing })
        return ad
    }

    @Test
    fun prerollFinishesWithTheStation() = TestServer(mapOf("/vast.xml" to VAST_WITH_AD.toByteArray())).use { server ->
        SettingsDataManager.appData = SettingsDataManager.appData!!.copy(adSettingsAdUnits = AdSettingsAdUnits(server.url("/vast.xml")))
        val station = Players(id = 5, name = "Ad FM", streamUrl = "http://localhost/none")
        val ad = runPreroll(Intent().putExtra("players", station)) {
            val pause = it.findViewById<ImageButton>(R.id.buttonPause)!!
            // The first click pauses and shows ic_play. The second click resumes and shows
            // ic_pause.
            pause.performClick()
            assertEquals(R.drawable.ic_play, shadowOf(pause.drawable).createdFromResId)
            pause.performClick()
            assertEquals(R.drawable.ic_pause, shadowOf(pause.drawable).createdFromResId)
        }
        // The result must carry result=true and the same station that came in through the
        // "players" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(ad).resultCode)
        assertEquals(true, shadowOf(ad).resultIntent.getBooleanExtra("result", false))
        assertEquals(station, shadowOf(ad).resultIntent.getParcelableExtra<Players>("players"))
    }

    @Test
    fun firstTapWithValidVastPlaysAfterThePreroll() = TestServer(
        mapOf("/vast.xml" to VAST_WITH_AD.toByteArray(), "/rock.wav" to wav(10, 3600)), setOf("/rock.wav")
    ).use { server ->
        val activity = openStationPage(server.url("/vast.xml"), server.url("/rock.wav"))
        val states = mutableListOf<Int>()
        activity.mediaServiceConnection.playbackState.observeForever { states += it.state }
        activity.findViewById<View>(R.id.btStart)!!.performClick()
        val started = shadowOf(activity)
        var preroll: ShadowActivity.IntentForResult? = null
        assertTrue(idleUntil {
            // Each poll takes the next started activity from the queue. A null poll or one with
            // another request code keeps the request already found instead of overwriting it.
            preroll = started.nextStartedActivityForResult?.takeIf { it.requestCode == Util.PREROLL_REQUEST } ?: preroll
            preroll != null
        })
        val request = preroll!!
        val ad = runPreroll(request.intent)
        // Feeds the ad's result back to the station page as Android would deliver it, which is
        // what starts station playback.
        started.receiveResult(request.intent, shadowOf(ad).resultCode, shadowOf(ad).resultIntent)
        assertTrue(idleUntil { PlaybackStateCompat.STATE_PLAYING in states })
        // Id 1 is Rock FM, the station that openStationPage pointed at /rock.wav.
        assertEquals(1, PlayerService.playerServiceInstance.playStation?.id)
    }

    @Test
    fun pauseWhileBufferingKeepsTheAdOpenOnceItIsReady() = TestServer(mapOf("/ad.wav" to wav(3))).use { server ->
        SettingsDataManager.appData = SettingsDataManager.appData!!.copy(adSettingsAdUnits = AdSettingsAdUnits(server.url("/ad.wav")))
        // Only create() runs at first, so the player can be inspected and paused while it is still
        // buffering, before start and resume.
        val screen = Robolectric.buildActivity(GoogleIMAAdsActivity::class.java).create()
        val ad = screen.get()
        val player = ad.findViewById<PlayerView>(R.id.playerView)!!.player!!
        // /ad.wav is not live and holds 3 seconds of WAV.
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        ad.findViewById<ImageButton>(R.id.buttonPause)!!.performClick()
        screen.start().resume().visible()
        // Each of at most 500 rounds advances the looper 10 ms and sleeps 10 ms, so the ad gets at
        // least 5 seconds of real time to leave buffering.
        for (step in 1..500) {
            if (player.playbackState != Player.STATE_BUFFERING) break
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertEquals(Player.STATE_READY, player.playbackState)
        // Moving the looper 10 seconds, more than the 3-second ad, checks that the paused ad does
        // not finish on its own.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertFalse(ad.isFinishing)
    }
}
