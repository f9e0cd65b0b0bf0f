/*
 * Keeps one custom notification with the fixed id 46724 in step with podcast downloads, and
 * mirrors each state to a snackbar in the tab-bar activity's view model. The shared episodes list
 * is the running set of items: showNotification adds to it, a progress update of 98% or more
 * removes the finished item, and showErrorNotification adds the failed item if it is not already
 * there. Every method edits the same RemoteViews and rebuilds the same builder. Any view that a
 * call does not touch keeps whatever the previous call set, so the order of calls decides what
 * appears. The constructor must finish creating the channel and the click intents before any
 * method posts.
 */
package com.syvitra

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.PlayerApp
import com.welnonex.ui.tabbar.TabBarActivity
import com.broadcasts.DownloadNotificationBroadcast
import com.converters.convertToLocalEpisode
import com.leighton.KZLT.R
import com.socast.common.models.ItemModel
import com.socast.common.objects.SettingsDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns one notification slot. The caller must keep a single instance so that the episodes list and
 * the views stay consistent between calls.
 */
class DownloadPodcastsNotificationManager(private val context: Context) {
    /**
     * The same channel id string is passed again to setChannelId and NotificationChannel in init.
     * All three must match, or on API 26+ the notification is posted to a channel that does not
     * exist.
     */
    private val notificationCompatBuilder =
        NotificationCompat.Builder(context, "com.socast.socastappv2.PODCAST_DOWNLOAD")
    /**
     * Holds the current batch in insertion order. contains and remove rely on ItemModel equality,
     * so two equal models count as one episode when removed.
     */
    private val episodes = mutableListOf<ItemModel>()
    /**
     * One RemoteViews object collects every setter call over the object's lifetime, and the
     * builder keeps a reference to it. Each build() therefore ships the combined effect of all
     * earlier edits.
     */
    private val remoteViews = RemoteViews(context.packageName, R.layout.notification_layout)
    private lateinit var notificationManager: NotificationManager
    /**
     * A reusable buffer for the newline-separated title list. Each use clears it before and after,
     * so titles from an earlier render never carry into the next one.
     */
    private val list: StringBuilder = java.lang.StringBuilder()
    /**
     * Read once at construction. When it is null, every snackbar update below is skipped through
     * the safe calls while the notification still updates.
     */
    val activity: TabBarActivity? = PlayerApp.appInstance.activity


    init {
        remoteViews.setTextViewText(
            R.id.text_appname,
            context.getString(R.string.download_manager_title)
        )

        val cancelIntent = Intent(
            context,
            DownloadNotificationBroadcast::class.java
        ).apply {
            action = "com.socast.socastappv2.PODCAST_DOWNLOAD.CANCEL"
            putExtra("com.socast.socastappv2.PODCAST_DOWNLOAD", 0)
        }
        // All three PendingIntents use request code 0 but differ in action. Intent.filterEquals
        // therefore treats them as separate, and FLAG_UPDATE_CURRENT does not merge them into one.
        val cancelPendingIntent =
            PendingIntent.getBroadcast(
                context, 0, cancelIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val playIntent = Intent(
            context,
            DownloadNotificationBroadcast::class.java
        ).apply {
            action = "com.socast.socastappv2.PODCAST_DOWNLOAD.PLAY"
            putExtra("com.socast.socastappv2.PODCAST_DOWNLOAD", 0)
        }
        val playPendingIntent =
            PendingIntent.getBroadcast(
                context, 0, playIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

        val retryIntent = Intent(
            context,
            DownloadNotificationBroadcast::class.java
        ).apply {
            action = "com.socast.socastappv2.PODCAST_DOWNLOAD.RETRY"
            putExtra("com.socast.socastappv2.PODCAST_DOWNLOAD", 0)
        }
        val retryPendingIntent =
            PendingIntent.getBroadcast(
                context, 0, retryIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )


        // The text buttons inside the big custom layout send the same broadcasts as the standard
        // actions added to the builder below.
        with(remoteViews) {
            setOnClickPendingIntent(R.id.playText, playPendingIntent)
            setOnClickPendingIntent(R.id.cancelText, cancelPendingIntent)
            setOnClickPendingIntent(R.id.retryText, retryPendingIntent)
        }


        // setSilent stops the repeated notify calls from progress updates from making a sound each
        // time, and setOngoing keeps the notification from being swiped away while downloads run.
        with(notificationCompatBuilder) {
            setSmallIcon(R.drawable.ic_radio)
            setCustomBigContentView(remoteViews)
            setSilent(true)
            setAutoCancel(true)
            priority = NotificationCompat.PRIORITY_HIGH
            setOngoing(true)
            addAction(R.drawable.ic_thumb_up, "Broadcats Cancel Action", cancelPendingIntent)
            addAction(R.drawable.ic_thumb_down, "Broadcats Play Action", playPendingIntent)
            addAction(R.drawable.ic_cog, "Broadcats Retry Action", retryPendingIntent)
        }

        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only on API 26 and above. Creating a channel whose id
        // already exists leaves the existing one unchanged, so building this class more than once
        // is harmless. Below API 26, the builder priority is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "com.socast.socastappv2.PODCAST_DOWNLOAD",
                "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH
            )
            notificationCompatBuilder.setChannelId("com.socast.socastappv2.PODCAST_DOWNLOAD")
            notificationManager.createNotificationChannel(notificationChannel)

        }
    }

    /**
     * Adds the episode without a duplicate check, so calling this twice with the same item counts
     * it twice. It resets the button row to show without Retry. For example, with one item it
     * shows that item's author and title, and with three items it shows "3 files downloading"
     * followed by the three titles.
     */
    fun showNotification(episode: ItemModel) {
        episodes.add(episode)
        remoteViews.setViewVisibility(R.id.linearButtons, View.VISIBLE)
        remoteViews.setViewVisibility(R.id.retryText, View.GONE)
        if (episodes.size == 1) {
            remoteViews.setTextViewText(R.id.podcastAuthor, episode.author)
            remoteViews.setTextViewText(R.id.podcastTitle, episode.title)
            remoteViews.setViewVisibility(R.id.listEpisodes, View.GONE)
        } else {
            remoteViews.setTextViewText(R.id.podcastAuthor, "")
            remoteViews.setTextViewText(R.id.podcastTitle, "${episodes.size} files downloading")
            remoteViews.setViewVisibility(R.id.listEpisodes, View.VISIBLE)

            list.clear()
            for (i in 0 until episodes.size) {
                list.append(episodes[i].title + "\n")
            }

            remoteViews.setTextViewText(R.id.listEpisodes, list.toString())
            list.clear()
        }

        // Reusing id 46724 replaces the notification already showing instead of adding a second
        // one.
        notificationManager.notify(46724, notificationCompatBuilder.build())
    }

    /**
     * Only removes the notification from the shade. The episodes list and the view state stay as
     * they are, so the next showNotification still counts the earlier items.
     */
    fun hideNotification() {
        notificationManager.cancel(46724)
    }

    /**
     * Chooses between two layouts by percent. At 98 or above it shows the completed state and
     * drops the episode. Below that it shows a determinate bar, a percentage and the remaining
     * time, where time fills the time_remaining string.
     */
    fun updateProgressBar(
        percent: Int,
        time: Int,
        episode: ItemModel,
        path: String
    ) {
        // Runs the body on the main thread, so the RemoteViews and the episodes list are touched
        // on Main. The snackbar updates switch to IO and rely on postValue, which can be called
        // from any thread.
        CoroutineScope(Dispatchers.Main)
            .async {

                // 98% or more is treated as a finished download
                if (percent >= 98) {
                    // When the list is already empty, nothing is redrawn and the current views are
                    // simply posted again.
                    if (episodes.isNotEmpty()) {
                        // Stores a local version of the finished item, built from the saved file
                        // path, on the app instance.
                        PlayerApp.appInstance.episode =
                            convertToLocalEpisode(episode, path, 2)
                        with(remoteViews) {
                            setImageViewResource(R.id.smallIcon, R.drawable.ic_radio)
                            setViewVisibility(R.id.determinateBar, View.GONE)
                            setViewVisibility(R.id.timeRemainingTitle, View.GONE)
                            setViewVisibility(R.id.podcastAuthor, View.GONE)
                            setViewVisibility(R.id.percent, View.GONE)
                            setViewVisibility(R.id.cancelText, View.GONE)
                            setTextViewText(R.id.text_appname, SettingsDataManager.getMainData()?.name)

                            Log.e("TAG", "updateProgressBar1: " + episodes.size.toString() )
                            // The plural suffix is passed as a format argument. Two items give
                            // ("2", "s") and one item gives ("1", "").
                            setTextViewText(
                                R.id.podcastTitle,
                                if (episodes.size > 1) context.getString(
                                    R.string.download_completed_title,
                                    episodes.size.toString(),
                                    "s"
                                ) else context.getString(
                                    R.string.download_completed_title,
                                    episodes.size.toString(), ""
                                )
                            )

                            setTextViewText(R.id.percent, "")

                            setViewVisibility(R.id.listEpisodes, View.VISIBLE)


                            // The list still includes the episode that just finished, because it
                            // is removed only later, after the snackbar has been updated.
                            list.clear()
                            for (i in 0 until episodes.size) {
                                list.append(episodes[i].title + "\n")
                            }

                            setTextViewText(R.id.listEpisodes, list.toString())
                            list.clear()

                            // Play is offered only when exactly one item is in the batch.
                            // Otherwise the playText view keeps the GONE state set by the
                            // in-progress branch.
                            if (episodes.size == 1)
                                setViewVisibility(R.id.playText, View.VISIBLE)


                        }

                        // showSnackbar is switched to true only when it is currently false. If it
                        // is null, or the view model is missing, the flag is left alone while the
                        // message and colours are still posted.
                        withContext(Dispatchers.IO) {
                            if (activity?.tabBarViewModel?.showSnackbar?.value == false) {
                                activity.tabBarViewModel?.showSnackbar?.postValue(true)
                            }

                            // The count includes the finished episode. With two running downloads,
                            // the first completion reports "2" with "s", and the second reports
                            // "1".
                            if (episodes.isNotEmpty()) {
                                activity?.tabBarViewModel?.snackbarMessage?.postValue(
                                    if (episodes.size > 1) activity.getString(
                                        R.string.download_completed_title,
                                        episodes.size.toString(), "s"
                                    )
                                    else activity.getString(
                                        R.string.download_completed_title,
                                        episodes.size.toString(), ""
                                    )
                                )

                            } else {
                                activity?.tabBarViewModel?.snackbarMessage?.postValue(
                                    if (episodes.size > 1) activity?.getString(
                                        R.string.download_completed_title,
                                        episodes.size.toString(), "s"
                                    )
                                    else activity.getString(
                                        R.string.download_completed_title,
                                        episodes.size.toString(), ""
                                    )
                                )
                            }

                            activity?.tabBarViewModel?.itemsColor?.postValue(R.color.success_dark)
                            activity?.tabBarViewModel?.backgroundColor?.postValue(R.color.success_light)
                            activity?.tabBarViewModel?.snackbarIcon?.postValue(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_check_underline_2x
                                ) as Drawable
                            )
                        }

                        // Removal comes after all counting and rendering above, so the completed
                        // message reflects the batch size before this item left it.
                        episodes.remove(episode)

                        // The finished-state views are posted here; the in-progress branch below
                        // posts its own.
                        notificationManager.notify(46724, notificationCompatBuilder.build())
                    } else
                        notificationManager.notify(46724, notificationCompatBuilder.build())
                } else {

                    // The in-progress snackbar passes the count, the percent text and the suffix.
                    // For example, three items at 45 give ("3", "45%", "s").
                    withContext(Dispatchers.IO)
                    {
                        if (activity?.tabBarViewModel?.showSnackbar?.value == false) {
                            activity?.tabBarViewModel?.showSnackbar?.postValue(true)
                        }

                        activity?.tabBarViewModel?.snackbarMessage?.postValue(
                        if (episodes.size > 1) context.getString(
                            R.string.downloads_in_progress,
                            episodes.size.toString(),
                            "$percent%",
                            "s"
                        )
                        else context.getString(
                            R.string.downloads_in_progress,
                            episodes.size.toString(), "$percent%", ""
                        )
                    )
                        activity?.tabBarViewModel?.itemsColor?.postValue(R.color.info_dark)
                        activity?.tabBarViewModel?.backgroundColor?.postValue(R.color.info_light)
                        activity?.tabBarViewModel?.snackbarIcon?.postValue(ContextCompat.getDrawable(context,R.drawable.ic_progress_download) as Drawable)
                    }
                    // Turns back on the views that the completed or error layouts hid, and hides
                    // Play while a download is running.
                    with(remoteViews) {
                        setViewVisibility(R.id.determinateBar, View.VISIBLE)
                        setViewVisibility(R.id.timeRemainingTitle, View.VISIBLE)
                        setViewVisibility(R.id.podcastAuthor, View.VISIBLE)
                        setViewVisibility(R.id.percent, View.VISIBLE)
                        setViewVisibility(R.id.playText, View.GONE)
                        setViewVisibility(R.id.cancelText, View.VISIBLE)
                        setViewVisibility(R.id.divider, View.GONE)
                        // The bar has a fixed maximum of 100, so percent is used directly as the
                        // progress value. false selects a determinate bar.
                        setProgressBar(R.id.determinateBar, 100, percent, false)
                        setTextViewText(R.id.percent, "$percent%")
                        setTextViewText(
                            R.id.timeRemainingTitle,
                            context.getString(R.string.time_remaining, time)
                        )
                    }
                    notificationManager.notify(46724, notificationCompatBuilder.build())
                }

            }

    }

    /**
     * Saves the failed episode on the app instance and adds it to the batch only if it is not
     * already there, so repeated failures of one item do not inflate the count. The snackbar
     * update is launched asynchronously, while the notification is redrawn on the caller's thread
     * before this method returns.
     */
    fun showErrorNotification(episode: ItemModel) {

        PlayerApp.appInstance.episodeModel = episode;

        if (!episodes.contains(episode))
            episodes.add(episode)
        // Launched in GlobalScope, so this block is not tied to any lifecycle and may run after
        // the notification below has already been posted.
        GlobalScope.launch(Dispatchers.IO) {
            if (episodes.isNotEmpty()) {

                if (activity?.tabBarViewModel?.showSnackbar?.value == false) {
                    activity.tabBarViewModel?.showSnackbar?.postValue(true)
                }

                activity?.tabBarViewModel?.snackbarMessage?.postValue(
                    if (episodes.size > 1) context.getString(
                        R.string.download_failed_title,
                        episodes.size.toString(),
                        "s"
                    )
                    else context.getString(
                        R.string.download_failed_title,
                        episodes.size.toString(), ""
                    )
                )
                activity?.tabBarViewModel?.itemsColor?.postValue(R.color.danger_dark)
                activity?.tabBarViewModel?.backgroundColor?.postValue(R.color.danger_light)
                // The !! throws if the drawable cannot be resolved.
                activity?.tabBarViewModel?.snackbarIcon?.postValue(ContextCompat.getDrawable(context,R.drawable.ic_alert_circle_outline)!!)
            }


        }

        // Shows Retry and Cancel and hides every progress view, so that an error replaces any
        // in-progress layout.
        with(remoteViews) {
            setViewVisibility(R.id.linearButtons, View.VISIBLE)
            setViewVisibility(R.id.retryText, View.VISIBLE)
            setViewVisibility(R.id.cancelText, View.VISIBLE)
            setViewVisibility(R.id.divider, View.GONE)
            setViewVisibility(R.id.text_appname, View.VISIBLE)
            setViewVisibility(R.id.playText, View.GONE)
            setViewVisibility(R.id.determinateBar, View.GONE)
            setViewVisibility(R.id.timeRemainingTitle, View.GONE)
            setViewVisibility(R.id.percent, View.GONE)
            setImageViewResource(R.id.smallIcon, R.drawable.ic_radio)
            setViewVisibility(R.id.listEpisodes, View.VISIBLE)
            setViewVisibility(R.id.podcastAuthor, View.VISIBLE)
            // The count covers every item in the batch, including ones still downloading, not only
            // the one that failed.
            setTextViewText(
                R.id.podcastTitle,
                context.getString(R.string.download_failed_title, episodes.size.toString(), if (episodes.size > 1) "s" else "")
            )
            setTextViewText(R.id.podcastAuthor, episode.author)

            list.clear()
            for (i in 0 until episodes.size) {
                list.append(episodes[i].title + "\n")
            }

            setTextViewText(R.id.listEpisodes, list.toString())
            list.clear()

            setTextViewText(R.id.text_appname, SettingsDataManager.getMainData()?.name)
        }

        // Posting under the same id replaces the progress or completed notification with this
        // error state.
        notificationManager.notify(46724, notificationCompatBuilder.build())

    }

}
