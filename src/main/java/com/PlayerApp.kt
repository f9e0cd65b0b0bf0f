package com

import android.app.Application
import com.socast.common.models.ItemModel
import com.socast.common.objects.SettingsDataManager
import com.welnonex.ui.tabbar.TabBarActivity

/**
 * Holds app-wide state. appInstance is set in onCreate, which runs before any activity, service or
 * receiver of the app.
 */
class PlayerApp : Application() {
    /** The live tab bar activity, set while it exists. */
    var activity: TabBarActivity? = null
    /** The last downloaded episode, pointing at its local file. */
    var episode: ItemModel? = null
    /** The episode whose download failed, for the notification's Retry. */
    var episodeModel: ItemModel? = null
    var isPrerollDone = false
    private var stationSelected = -1

    override fun onCreate() {
        super.onCreate()
        appInstance = this
        // Settings load synchronously here, so later components find SettingsDataManager filled.
        SettingsDataManager.load(this)
    }

    fun setStationSelected(position: Int) {
        stationSelected = position
    }

    companion object {
        lateinit var appInstance: PlayerApp
    }
}
