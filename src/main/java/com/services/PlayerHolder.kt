/*
 * Wraps one ExoPlayer and turns its state into media session playback states. Every batch of
 * player events runs publishState. That method updates the shared isPlayerOn flag, then pushes a
 * new session state only when it differs from the last one pushed.
 */
package com.services

import android.content.Context
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.databinding.ObservableBoolean
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

/** The ExoPlayer of the service; its state goes to the media session and to [isPlayerOn]. */
class PlayerHolder(context: Context, private val session: MediaSessionCompat, private val isPlayerOn: ObservableBoolean) {
    val player: ExoPlayer = ExoPlayer.Builder(context).build()
    private var lastState = PlaybackStateCompat.STATE_NONE

    init {
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = publishState()
        })
    }

    fun play(url: String) {
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.play()
    }

    fun pausePlaying() {
        player.pause()
    }

    private fun publishState() {
        isPlayerOn.set(player.isPlaying)
        val state = when {
            player.isPlaying -> PlaybackStateCompat.STATE_PLAYING
            // Buffering counts as buffering only while playback is wanted; buffering or ready
            // while paused both map to paused, and idle or ended map to stopped.
            player.playbackState == Player.STATE_BUFFERING && player.playWhenReady -> PlaybackStateCompat.STATE_BUFFERING
            player.playbackState == Player.STATE_BUFFERING || player.playbackState == Player.STATE_READY -> PlaybackStateCompat.STATE_PAUSED
            else -> PlaybackStateCompat.STATE_STOPPED
        }
        // Skipping repeats means events that change only the position send no new session state.
        if (state == lastState) return
        lastState = state
        session.setPlaybackState(PlaybackStateCompat.Builder().setState(state, player.currentPosition, 1f).build())
    }
}
