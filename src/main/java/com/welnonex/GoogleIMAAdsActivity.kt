/*
 * Plays a preroll ad full-screen through ExoPlayer with the IMA ads loader, shows the seconds
 * left, and lets a pause button toggle playback. When playback goes idle or ends, fails, or
 * buffering lasts about five seconds, the screen finishes with RESULT_OK, a "result" extra of
 * true, and the launching intent's "players" parcelable if it has one. The player is built in
 * onCreate above API 23 and in onResume otherwise, and the ads loader is bound to it before
 * prepare. Two main-thread handlers drive a one-second countdown loop and the buffering counter,
 * while adStatus keeps the button icon in step with playback.
 */
package com.welnonex

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.leighton.KZLT.R
import com.prefsstore.AppSettingsDataStoreManager
import com.socast.common.databinding.GoogleImaAdsBinding
import com.socast.common.enums.VideoStatusEnum
import com.socast.common.models.Players
import com.socast.common.objects.SettingsDataManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class GoogleIMAAdsActivity : AppCompatActivity() {
    private var player: SimpleExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null
    private var googleImaAdsBinding: GoogleImaAdsBinding? = null
    /**
     * Runs the countdown loop posted from onResume. It is created during construction on the main
     * thread, so its callbacks run there.
     */
    private val handler = Handler()
    private var runnable: Runnable? = null
    /**
     * Handler kept apart from the countdown one, so removing the buffering tick never cancels the
     * countdown, and the reverse.
     */
    private val handlerCounter = Handler()
    private var runnableCounter: Runnable? = null
    /**
     * Last playback position in milliseconds read by updateDuration. It keeps its old value when
     * the player is null.
     */
    private var current: Long = 0
    var adsRenderingSettings: AdsRenderingSettings? = null
        private set
    private val appSettingsDataStoreManager = AppSettingsDataStoreManager(this)
    private var adStatus: VideoStatusEnum = VideoStatusEnum.PLAYING

    override fun onBackPressed() {
        // Back navigation is disabled while the ad plays.
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        googleImaAdsBinding = DataBindingUtil.setContentView<GoogleImaAdsBinding>(
            this, R.layout.google_ima_ads
        ).apply {
            lifecycleScope.launch(Dispatchers.IO) {
                appSettingsDataStoreManager.getAppSettingsFromDataStore().collectLatest { }
            }
        }
        // Built once per activity and shared by every player that initializePlayer creates. It is
        // released only in onDestroy.
        adsLoader = ImaAdsLoader.Builder(this).build()
        adsRenderingSettings?.disableUi
        // adStatus starts as PLAYING and tracks the button toggle, pausePlayer and startPlayer.
        googleImaAdsBinding?.buttonPause?.setOnClickListener { view ->
            if (adStatus == VideoStatusEnum.PLAYING) {
                googleImaAdsBinding?.playerView?.player?.pause()
                adStatus = VideoStatusEnum.PAUSED
                // The clicked view is buttonPause itself, so findViewById returns that same
                // button.
                view.findViewById<ImageButton>(R.id.buttonPause)
                    .setImageResource(R.drawable.ic_play)
            } else if (adStatus == VideoStatusEnum.PAUSED) {
                googleImaAdsBinding?.playerView?.player?.play()
                adStatus = VideoStatusEnum.PLAYING
                view.findViewById<ImageButton>(R.id.buttonPause)
                    .setImageResource(R.drawable.ic_pause)
            }
        }
        // Above API 23 the player is built only in onCreate and is released only in onDestroy. At
        // or below API 23, onResume builds it and onPause and onStop release it.
        if (Util.SDK_INT > 23) {
            initializePlayer()
        }
    }

    override fun onStart() {
        // Forwards the start to the PlayerView so the view resumes along with the activity.
        if (googleImaAdsBinding?.playerView != null) {
            googleImaAdsBinding?.playerView?.onResume()
        }
        super.onStart()
    }

    override fun onRestart() {
        // Runs before onStart when the user returns. It undoes the pausePlayer call from onPause,
        // setting playWhenReady, adStatus and the pause icon back to playing.
        startPlayer()
        super.onRestart()
    }

    override fun onResume() {
        // Self-reposting tick: each run refreshes the countdown and then posts itself again one
        // second later, until onPause or releasePlayer removes it.
        runnable = Runnable {
            updateDuration()
            runnable?.let { handler.postDelayed(it, 1000) }
        }
        handler.postDelayed(runnable!!, 1000)
        if (Util.SDK_INT <= 23) {
            initializePlayer()
        }
        super.onResume()
    }

    /**
     * Remaining time in whole seconds is duration minus position, divided by 1000 with truncation.
     * For example, duration 30000 and position 12500 give 17500 ms, so 17 is shown. The text
     * changes only when the number prints in at most two characters. A null player prints as
     * "null" and three-digit counts are skipped, so the previous text stays.
     */
    private fun updateDuration() {
        val d = player?.duration
        player?.let { current = it.currentPosition }
        val dur = d?.minus(current)
        val sec = dur?.div(1000)?.toInt()
        if (sec.toString().length <= 2) {
            googleImaAdsBinding?.tvTime?.text = getString(R.string.video_text_ad, sec)
        }
    }

    override fun onPause() {
        // Starting the buffering counter here means the screen finishes about five seconds later,
        // unless a player state change other than buffering cancels the pending tick first.
        bufferingCounter()
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
        if (googleImaAdsBinding?.playerView != null) {
            googleImaAdsBinding?.playerView?.onPause()
        }
        // Marks the ad PAUSED and shows the play icon, so both onRestart and the button resume
        // from a consistent state.
        pausePlayer()
        // Stops the countdown loop; onResume posts a fresh one.
        runnable?.let { handler.removeCallbacks(it) }
        super.onPause()
    }

    override fun onStop() {
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
        if (googleImaAdsBinding?.playerView != null) {
            googleImaAdsBinding?.playerView?.onPause()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // The player is released before the ads loader that was bound to it.
        releasePlayer()
        adsLoader?.release()
        googleImaAdsBinding?.unbind()
        super.onDestroy()
    }

    /**
     * Stops the countdown, detaches the ads loader and the view from the player, then releases the
     * player.
     */
    private fun releasePlayer() {
        runnable?.let { handler.removeCallbacks(it) }
        adsLoader?.setPlayer(null)
        googleImaAdsBinding?.playerView?.player = null
        player?.release()
    }

    private fun initializePlayer() {
        // HTTP data source whose user agent is built from the app name.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            /* context = */ applicationContext,
            /* userAgent = */
            Util.getUserAgent(applicationContext, getString(R.string.app_name))
        )

        // Every ad tag resolves to the shared adsLoader, and the PlayerView hosts the ad overlay.
        val mediaSourceFactory: MediaSource.Factory = DefaultMediaSourceFactory(dataSourceFactory)
            .setAdsLoaderProvider { adsLoader }
            .setAdViewProvider(googleImaAdsBinding?.playerView)

        player = SimpleExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        googleImaAdsBinding?.playerView?.player = player
        // Binds the loader to this player before prepare, which ImaAdsLoader needs in order to
        // request and insert ads.
        adsLoader?.setPlayer(player)
        // The content URI and the ad tag both come from the same preroll setting.
        val contentUri =
            Uri.parse(SettingsDataManager.getAppData()?.adSettingsAdUnits?.radioPreroll)
        val adTagUri =
            Uri.parse(SettingsDataManager.getAppData()?.adSettingsAdUnits?.radioPreroll)

        val mediaItem: MediaItem = MediaItem.Builder()
            .setUri(contentUri)
            .setAdTagUri(adTagUri)
            .build()
        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Idle and ended both count as the ad being over.
                if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
                    // The result carries "result" true, plus the launching intent's "players"
                    // parcelable when that key exists. It is read with the typed getParcelable
                    // from API 33 and with the deprecated form below that. The same result is
                    // built on error and on buffering timeout.
                    val returnIntent = Intent()
                    returnIntent.putExtra("result", true)
                    if (intent.extras?.containsKey("players") == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            this@GoogleIMAAdsActivity.intent.extras?.getParcelable(
                                "players", Players::class.java
                            )?.let { returnIntent.putExtra("players", it) }
                        } else {
                            @Suppress("DEPRECATION")
                            this@GoogleIMAAdsActivity.intent.extras?.getParcelable<Players>(
                                "players"
                            )?.let { returnIntent.putExtra("players", it) }
                        }
                    }
                    setResult(RESULT_OK, returnIntent)
                    finish()
                    player?.release()
                }
            }

            // A playback error closes the screen with the same RESULT_OK result as normal
            // completion, so the caller cannot tell the two apart by result code.
            override fun onPlayerError(error: PlaybackException) {
                val returnIntent = Intent()
                returnIntent.putExtra("result", true)
                if (this@GoogleIMAAdsActivity.intent.extras?.containsKey("players") == true) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        this@GoogleIMAAdsActivity.intent.extras?.getParcelable(
                            "players", Players::class.java
                        )?.let { returnIntent.putExtra("players", it) }
                    } else {
                        @Suppress("DEPRECATION")
                        this@GoogleIMAAdsActivity.intent.extras?.getParcelable<Players>(
                            "players"
                        )?.let { returnIntent.putExtra("players", it) }
                    }
                }
                setResult(RESULT_OK, returnIntent)
                finish()
                player?.release()
            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                super.onPlayerStateChanged(playWhenReady, playbackState)
                // Each buffering report restarts the counter from zero, and any other state
                // cancels its pending tick. Buffering must therefore last about five seconds with
                // no other state change in between.
                if (playbackState == Player.STATE_BUFFERING) {
                    bufferingCounter()
                } else {
                    runnableCounter?.let { handlerCounter.removeCallbacks(it) }
                }
            }
        })
        // Playback starts at once, matching the initial PLAYING status.
        player?.playWhenReady = true
        player?.play()
    }

    private fun pausePlayer() {
        player?.playWhenReady = false
        adStatus = VideoStatusEnum.PAUSED
        googleImaAdsBinding?.buttonPause?.setImageResource(R.drawable.ic_play)
    }

    private fun startPlayer() {
        player?.playWhenReady = true
        adStatus = VideoStatusEnum.PLAYING
        googleImaAdsBinding?.buttonPause?.setImageResource(R.drawable.ic_pause)
    }

    // Closes the ad screen once buffering has lasted about five seconds.
    private fun bufferingCounter() {
        // A fresh counter is made per call, so each call counts from zero. postValue delivers
        // later on the main thread, so the increment below lands before the first tick. The ticks
        // at 1 to 4 seconds see 1 to 4 and post the next value, and the tick at 5 seconds sees 5
        // and finishes.
        val counter: MutableLiveData<Int> = MutableLiveData(0)
        // A tick still pending from an earlier count is removed, so only this count can close the screen.
        runnableCounter?.let { handlerCounter.removeCallbacks(it) }
        runnableCounter = Runnable {
            counter.value?.let { value ->
                if (value >= 5) {
                    // Clears any pending repost before finishing, so this counter cannot fire
                    // again.
                    runnableCounter?.let { handlerCounter.removeCallbacks(it) }
                    counter.postValue(0)
                    val returnIntent = Intent()
                    returnIntent.putExtra("result", true)
                    if (intent.extras?.containsKey("players") == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            this@GoogleIMAAdsActivity.intent.extras?.getParcelable(
                                "players", Players::class.java
                            )?.let { returnIntent.putExtra("players", it) }
                        } else {
                            @Suppress("DEPRECATION")
                            this@GoogleIMAAdsActivity.intent.extras?.getParcelable<Players>(
                                "players"
                            )?.let { returnIntent.putExtra("players", it) }
                        }
                    }
                    setResult(RESULT_OK, returnIntent)
                    finish()
                    player?.release()
                } else {
                    // Schedules the next one-second tick after posting the incremented value.
                    counter.postValue(value + 1)
                    runnableCounter?.let { handlerCounter.postDelayed(it, 1000) }
                }
            }
        }
        // The value is non-null here, since the counter was just created with 0, so the first tick
        // sees 1.
        if (counter.value != null) {
            counter.postValue(counter.value!! + 1)
        }
        runnableCounter?.let { handlerCounter.postDelayed(it, 1000) }
    }
}
