/*
 * Drives PodcastDownloader against a local server and reads its notification, id 46724, through
 * the shadow of the notification manager. The big content view is inflated to inspect which views
 * show. The first test makes a download fail on an unserved path, serves the file, retries through
 * the notification's third action and plays the result through its second. The second test uses a
 * live path to hold a download open and checks that progress is posted.
 */
package com

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.leighton.KZLT.R
import com.socast.common.currentItem
import com.socast.common.models.ItemModel
import com.syvitra.PodcastDownloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class PodcastDownloadTest {
    /**
     * Null when no notification with id 46724 is posted.
     */
    private fun notification(context: Context): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(46724)

    /**
     * Applies the big content view to a fresh FrameLayout and finds [id] in it. The !! checks make
     * the test fail if the notification or the view is missing.
     */
    private fun shown(context: Context, id: Int): View =
        notification(context)!!.bigContentView.apply(context.applicationContext, FrameLayout(context.applicationContext)).findViewById(id)!!

    private fun title(context: Context) = (shown(context, R.id.podcastTitle) as TextView).text.toString()

    @Test
    fun downloadFailRetryAndPlay() {
        // Starts empty, so the first request gets 404. It is a concurrent map, so the test
        // thread's later put is seen by the server's threads.
        val bodies = ConcurrentHashMap<String, ByteArray>()
        TestServer(bodies).use { server ->
            val activity = launchApp()
            val episode = ItemModel("Morning Show", "KZLT News", server.url("/episode.wav"))

            PodcastDownloader.download(activity, episode)
            assertTrue(idleUntil {
                activity.tabBarViewModel.snackbarMessage.value == "1 download failed" && title(activity) == "1 download failed"
            })
            assertEquals(View.VISIBLE, shown(activity, R.id.retryText).visibility)
            assertEquals(episode, PlayerApp.appInstance.episodeModel)

            // Serving 20 seconds of WAV now lets the retry succeed. Its size is compared with the
            // saved file below.
            bodies["/episode.wav"] = wav(20)
            // Index 2 is the action that retries here, while the retry text is shown.
            notification(activity)!!.actions[2].actionIntent.send()
            assertTrue(idleUntil {
                activity.tabBarViewModel.snackbarMessage.value == "1 download completed" && title(activity) == "1 download completed"
            })
            assertEquals(View.VISIBLE, shown(activity, R.id.playText).visibility)
            val local = PlayerApp.appInstance.episode!!
            assertEquals(wav(20).size.toLong(), File(local.url).length())

            // Index 1 starts playback of the downloaded episode, seen as the Episode Details media
            // id.
            notification(activity)!!.actions[1].actionIntent.send()
            assertTrue(idleUntil { currentItem.description.mediaId == "Episode Details" })
        }
    }

    @Test
    fun progressIsPostedWhileDownloading() = TestServer(mapOf("/long.wav" to wav(20)), setOf("/long.wav")).use { server ->
        val activity = launchApp()
        PodcastDownloader.download(activity, ItemModel("Late Show", "KZLT News", server.url("/long.wav")))
        // The first notification is kept so that assertNotSame can show a new Notification object
        // was posted for progress.
        val queued = notification(activity)
        assertTrue(idleUntil { activity.tabBarViewModel.snackbarMessage.value == "1 download in progress: 0%" })
        // The condition is never true, so this just runs one second of looper time to let progress
        // updates arrive.
        idleUntil(1) { false }
        assertNotSame(queued, notification(activity))
        assertEquals(View.VISIBLE, shown(activity, R.id.determinateBar).visibility)
        // The live path holds the connection open until the server closes, so the download is
        // cancelled before use closes the server.
        PodcastDownloader.cancel()
    }
}
