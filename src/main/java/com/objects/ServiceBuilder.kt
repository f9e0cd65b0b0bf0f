package com.objects

import android.os.Handler
import android.os.Looper
import com.socast.common.objects.SettingsDataManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Needs the settings loaded and a URL for apiType, or !! and getValue throw. Responses to enqueued
 * calls arrive on the main thread.
 */
object ServiceBuilder {
    /** Builds [service] on the base URL that the app settings give for [apiType]. */
    fun <T> buildService(service: Class<T>, apiType: Int): T = Retrofit.Builder()
        .baseUrl(SettingsDataManager.getAppData()!!.apiBaseUrls.getValue(apiType))
        .addConverterFactory(GsonConverterFactory.create())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(service)
}
