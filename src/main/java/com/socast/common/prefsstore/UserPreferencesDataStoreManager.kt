/*
 * Saves the last selected station as one string in the user_preferences DataStore;
 * saveLastStationSelected suspends until the edit is written and overwrites any earlier value.
 */
package com.socast.common.prefsstore

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

private val Context.userPreferencesStore by preferencesDataStore("user_preferences")
private val LAST_STATION_SELECTED = stringPreferencesKey("last_station_selected")

class UserPreferencesDataStoreManager(private val context: Context) {
    suspend fun saveLastStationSelected(station: String) {
        context.userPreferencesStore.edit { it[LAST_STATION_SELECTED] = station }
    }
}
