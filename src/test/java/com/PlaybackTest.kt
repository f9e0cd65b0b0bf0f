/*
 * Plays a station by media id against a local live WAV stream and checks the current item's
 * metadata and the playing state. It then pauses through the player holder and checks that the
 * paused state reaches both the session's playback state and the activity's playStatus.
 */
package com

import android.support.v4.media.session.PlaybackStateCompat
import com.google.android.exoplayer2.Player
import com.socast.common.currentItem
import com.socast.common.currentPlayerId
import com.socast.common.mediaService
import com.socast.common.models.Players
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    /**
     * The header announces 3600 seconds while 10 are sent, and the live path keeps the connection
     * open, so the stream does not end during the test.
     */
    @Test
    fun playByMediaIdPlaysTheStreamAndPauses() = TestServer(mapOf("/live.wav" to wav(10, 3600)), setOf("/live.wav")).use { server ->
        val activity = launchApp()
        // wasPlaying only ever goes from false to true, so a later switch back to not playing does
        // not clear the one event the assertion needs.
        val player = mediaService!!.playerHolder.player
        var wasPlaying = false
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                wasPlaying = wasPlaying || isPlaying
            }
        })
        val states = mutableListOf<Int>()
        activity.mediaServiceConnection.playbackState.observeForever { states += it.state }

        activity.playByMediaId("Radio Details", Players(id = 9, name = "Test FM", streamUrl = server.url("/live.wav")), 2)
        assertEquals("Radio Details", currentItem.description.mediaId)
        // The integer position 2 and station id 9 are read back as strings from the item's
        // metadata.
        assertEquals("2", currentItem.getString("position"))
        assertEquals("9", currentItem.getString("player_id"))
        assertEquals("9", currentPlayerId.value)
        assertTrue(idleUntil { PlaybackStateCompat.STATE_PLAYING in states })
        assertTrue(wasPlaying)

        mediaService!!.playerHolder.pausePlaying()
        // Checks the last state rather than membership, because paused must be the latest state
        // reported, not just one seen earlier.
        assertTrue(idleUntil { states.last() == PlaybackStateCompat.STATE_PAUSED })
        assertEquals(PlaybackStateCompat.STATE_PAUSED, activity.playStatus.get())
    }
}
