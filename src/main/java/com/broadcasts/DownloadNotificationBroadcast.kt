/*
 * Handles the three download notification actions by their action strings. Cancel stops every
 * download through PodcastDownloader. Play hands the last downloaded episode to the running
 * PlayerService under media id "Episode Details". Retry starts the failed episode again. Play and
 * retry do nothing when PlayerApp holds no such episode, and play also does nothing before the
 * service exists.
 */
package com.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.MediaMetadataCompat
import com.PlayerApp
import com.socast.common.mediaService
import com.syvitra.PodcastDownloader

/** The download notification's buttons: cancel the downloads, play the downloaded episode, retry the failed one. */
class DownloadNotificationBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.socast.socastappv2.PODCAST_DOWNLOAD.CANCEL" -> PodcastDownloader.cancel()
            "com.socast.socastappv2.PODCAST_DOWNLOAD.PLAY" -> PlayerApp.appInstance.episode?.let {
                mediaService?.play(
                    MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "Episode Details")
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, it.title)
                        .build(),
                    it.url
                )
            }
            "com.socast.socastappv2.PODCAST_DOWNLOAD.RETRY" ->
                PlayerApp.appInstance.episodeModel?.let { PodcastDownloader.download(context, it) }
        }
    }
}
