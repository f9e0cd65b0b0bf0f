package com.socast.common.objects

import android.content.Context
import com.google.gson.Gson
import com.socast.common.models.Players

/**
 * Defaults on every field give a no-arg constructor, so Gson keeps the defaults for absent keys.
 */
data class MainData(val name: String? = null, val logo: String? = null, val players: MutableList<Players>? = null)

data class AdSettingsAdUnits(val radioPreroll: String? = null)

data class AppData(
    val adSettingsAdUnits: AdSettingsAdUnits? = null,
    val appBarBarLogo: String? = null,
    val mainAccentColor: String = "",
    val mainHeadingFont: String = "",
    /** Base URL of each service, by the type that ServiceBuilder is asked for. */
    val apiBaseUrls: Map<Int, String> = emptyMap(),
)

private data class Settings(val mainData: MainData? = null, val appData: AppData? = null)

/** The app settings that ship with the app in assets/settings.json. */
object SettingsDataManager {
    @JvmField
    var mainData: MainData? = null
    @JvmField
    var appData: AppData? = null
    /** The station last chosen on the stations screen. */
    @JvmField
    var playerData: Players? = null

    fun getMainData() = mainData

    fun getAppData() = appData

    fun setPlayerData(players: Players) {
        playerData = players
    }

    fun load(context: Context) {
        // Throws when settings.json is missing or malformed, and the reader is closed even then.
        val settings = context.assets.open("settings.json").reader().use { Gson().fromJson(it, Settings::class.java) }
        mainData = settings.mainData
        appData = settings.appData
    }
}
