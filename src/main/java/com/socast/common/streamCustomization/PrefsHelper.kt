/*
 * String access to the stream_customization preferences through PlayerApp.appInstance, so it works
 * only after the app's onCreate; writes apply asynchronously.
 */
package com.socast.common.streamCustomization

import android.content.Context
import com.PlayerApp

object PrefsHelper {
    private val preferences
        get() = PlayerApp.appInstance.getSharedPreferences("stream_customization", Context.MODE_PRIVATE)

    fun readString(key: String): String? = preferences.getString(key, null)

    fun write(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }
}
