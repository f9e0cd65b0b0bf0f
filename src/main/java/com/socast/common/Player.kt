package com.socast.common

import android.support.v4.media.MediaMetadataCompat
import androidx.lifecycle.MutableLiveData
import com.services.PlayerService

/** What the player holds: media id "Radio Details" or "Episode Details", extras "position" and "player_id". */
var currentItem: MediaMetadataCompat = MediaMetadataCompat.Builder().build()

/** Id of the station last played. */
val currentPlayerId = MutableLiveData<String>()

/** The running PlayerService, null before it is created. */
var mediaService: PlayerService? = null
