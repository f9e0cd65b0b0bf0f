package com.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.databinding.ObservableBoolean
import com.socast.common.currentItem
import com.socast.common.mediaService
import com.socast.common.models.Players

/** Holds the player and the media session. TabBarActivity starts it and binds to it. */
class PlayerService : Service() {
    /** The station shown on the station page. */
    var stationInfo: Players? = null
    /** The station playing. */
    var playStation: Players? = null
    /** True while the player plays. */
    val isExoplayerOn = ObservableBoolean(false)
    lateinit var mediaSession: MediaSessionCompat
    lateinit var playerHolder: PlayerHolder

    override fun onCreate() {
        super.onCreate()
        // The session is active so controllers and media buttons reach it.
        mediaSession = MediaSessionCompat(this, "PlayerService").apply { isActive = true }
        playerHolder = PlayerHolder(this, mediaSession, isExoplayerOn)
        // Set only after the player and session exist, because the activity reads both through
        // this instance.
        playerServiceInstance = this
        mediaService = this
    }

    /**
     * A plain Binder: clients reach the service through playerServiceInstance, not through the
     * binder.
     */
    override fun onBind(intent: Intent): IBinder = Binder()

    /** Plays [url]; [item] becomes the current item and the session's metadata. */
    fun play(item: MediaMetadataCompat, url: String) {
        // currentItem and metadata are set before the stream starts, so readers see them in step
        // with it.
        currentItem = item
        mediaSession.setMetadata(item)
        playerHolder.play(url)
    }

    override fun onDestroy() {
        playerHolder.player.release()
        mediaSession.release()
        // Callers of mediaService then find no service.
        mediaService = null
        super.onDestroy()
    }

    companion object {
        lateinit var playerServiceInstance: PlayerService
    }
}
