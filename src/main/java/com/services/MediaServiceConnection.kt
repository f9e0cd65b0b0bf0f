/*
 * Mirrors a media session's playback state into LiveData: connect builds a controller for the
 * session token and registers one callback, which posts each non-null state to playbackState.
 */
package com.services

import android.content.Context
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/** Follows PlayerService's media session for the screens. */
class MediaServiceConnection {
    val playbackState = MutableLiveData<PlaybackStateCompat>()
    private var controller: MediaControllerCompat? = null
    private val callback = object : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            state?.let { playbackState.value = it }
        }
    }

    fun connect(context: Context, token: MediaSessionCompat.Token) {
        // Unregisters from any earlier controller first, so a reconnect does not leave two
        // controllers feeding playbackState.
        controller?.unregisterCallback(callback)
        controller = MediaControllerCompat(context, token).apply { registerCallback(callback) }
    }
}
