package com.syvitra

import android.content.Context
import android.net.Uri
import com.socast.common.models.ItemModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/** Fetches podcast episodes into the app's files, shown by one DownloadPodcastsNotificationManager a batch. */
object PodcastDownloader {
    /**
     * Half a second between progress updates.
     */
    private const val REPORT_INTERVAL_NANOS = 500_000_000L
    private val client = OkHttpClient()
    private val jobs = mutableListOf<Job>()
    /**
     * Shared by every job of a batch and replaced once all of them have ended.
     */
    private var notifications: DownloadPodcastsNotificationManager? = null

    /** Call on the main thread. */
    fun download(context: Context, episode: ItemModel) {
        // Finished jobs are dropped first, so an empty list starts a new batch with a new
        // notification.
        jobs.removeAll { !it.isActive }
        val manager = notifications.takeIf { jobs.isNotEmpty() }
            ?: DownloadPodcastsNotificationManager(context.applicationContext).also { notifications = it }
        manager.showNotification(episode)
        val file = File(context.filesDir, "podcasts/" + Uri.parse(episode.url).lastPathSegment)
        // Each download runs in its own scope, tied to no screen; cancel reaches it through jobs.
        jobs += CoroutineScope(Dispatchers.IO).launch {
            try {
                fetch(episode, file, manager)
            } catch (e: CancellationException) {
                file.delete()
            } catch (e: IOException) {
                file.delete()
                withContext(Dispatchers.Main) { manager.showErrorNotification(episode) }
            }
        }
    }

    private suspend fun fetch(episode: ItemModel, file: File, manager: DownloadPodcastsNotificationManager) {
        client.newCall(Request.Builder().url(episode.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
            val body = response.body()!!
            // contentLength is -1 when the size is unknown, and progress then stays 0.
            val total = body.contentLength()
            val started = System.nanoTime()
            var reported = 0L
            var done = 0L
            file.parentFile?.mkdirs()
            file.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        // Cancellation is checked between reads because a blocking read doesn't
                        // answer to it.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        done += count
                        // For example, 3,000,000 of 4,000,000 bytes gives 75.
                        val percent = if (total > 0) (done * 100 / total).toInt() else 0
                        // The manager takes 98% and more as finished: that is shown once the file is whole.
                        if (percent < 98 && System.nanoTime() - reported >= REPORT_INTERVAL_NANOS) {
                            reported = System.nanoTime()
                            // Time left scales elapsed time by bytes left per byte done: 10 s for
                            // 1 MB done and 3 MB left gives 30 s. With an unknown size the result
                            // is negative and shows as 0.
                            val seconds = (reported - started) / 1e9 * (total - done) / done
                            manager.updateProgressBar(percent, seconds.toInt().coerceAtLeast(0), episode, file.path)
                        }
                    }
                }
            }
            // Updates come an interval apart, so Android sheds none and the last one is not overtaken
            // by the one before, which the manager finishes on the main thread after a hop to IO.
            delay((REPORT_INTERVAL_NANOS - (System.nanoTime() - reported)) / 1_000_000)
            // 100 marks the episode as finished.
            manager.updateProgressBar(100, 0, episode, file.path)
        }
    }

    /** Stops the downloads and hides the notification. */
    fun cancel() {
        // Jobs stop at their next ensureActive and delete their own files; the list is cleared
        // now.
        jobs.forEach { it.cancel() }
        jobs.clear()
        // The notification hides at once, even while jobs are still ending.
        notifications?.hideNotification()
    }
}
