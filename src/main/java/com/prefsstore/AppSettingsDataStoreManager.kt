package com.prefsstore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.socast.common.objects.SettingsDataManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore for this file name, so every manager shares it.
 */
private val Context.appSettingsStore by preferencesDataStore("app_settings")
private val LOGO = stringPreferencesKey("logo")

/** The app bar logo is the one saved last, else the settings' app bar logo, else the app logo. */
data class AppSettings(val mainAccentColor: String, val mainHeadingFont: String, val logo: String?)

/** Touches [context] only when a flow or a save is asked for, so it may be built before onCreate. */
class AppSettingsDataStoreManager(private val context: Context) {
    // Emits again on each saved logo. Settings are read at each emission; colour and font are
    // empty when the settings are missing.
    fun getAppSettingsFromDataStore(): Flow<AppSettings> = context.appSettingsStore.data.map {
        val appData = SettingsDataManager.getAppData()
        AppSettings(
            appData?.mainAccentColor ?: "",
            appData?.mainHeadingFont ?: "",
            it[LOGO] ?: appData?.appBarBarLogo ?: SettingsDataManager.getMainData()?.logo
        )
    }

    // Collectors of the flow then get this logo ahead of both settings logos.
    suspend fun saveLogoToDataStore(logo: String) {
        context.appSettingsStore.edit { it[LOGO] = logo }
    }
}
