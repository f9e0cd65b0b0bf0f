package com.welnonex.ui.tabbar

import android.app.Application
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.leighton.KZLT.R
import com.objects.ServiceBuilder
import com.socast.common.interfaces.APIInterface
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TabBarViewModel(application: Application) : AndroidViewModel(application) {
    /** True while the snackbar shows; it goes back to false when the snackbar closes. */
    val showSnackbar = MutableLiveData(false)
    val snackbarMessage = MutableLiveData<String>()
    /** Colour resource ids of the snackbar's text and background. */
    val itemsColor = MutableLiveData<Int>()
    val backgroundColor = MutableLiveData<Int>()
    val snackbarIcon = MutableLiveData<Drawable>()
    val showSearchBar = MutableLiveData(true)
    /** The songs of the chosen station, as the songs service lists them. */
    val musicList = MutableLiveData<List<*>>()
    private var playerId: String? = null

    fun refreshSongsList(playerId: String) {
        this.playerId = playerId
        // Clearing the list drops the old station's songs at once, so they never show under the
        // new station while its request is pending.
        musicList.value = emptyList<Any>()
    }

    fun updateMusicList() {
        // Nothing is fetched until refreshSongsList has chosen a station.
        val id = playerId ?: return
        ServiceBuilder.buildService(APIInterface::class.java, 1)
            .getSongs(getApplication<Application>().getString(R.string.ActualID), id)
            .enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    // A reply for a station that is no longer chosen is dropped, so a slow earlier
                    // request can't overwrite the list. A body that isn't a list becomes empty.
                    if (id == playerId) musicList.value = response.body() as? List<*> ?: emptyList<Any>()
                }

                // A failed request leaves musicList as it was.
                override fun onFailure(call: Call<Any?>, t: Throwable) {}
            })
    }
}
