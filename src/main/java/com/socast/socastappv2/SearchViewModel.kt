/*
 * Exposes the search text as read-only LiveData; setQuery sets the value directly, so it must be
 * called on the main thread.
 */
package com.socast.socastappv2

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The app bar's search text. */
class SearchViewModel : ViewModel() {
    private val mutableQuery = MutableLiveData<String>()
    val query: LiveData<String> get() = mutableQuery

    fun setQuery(query: String) {
        mutableQuery.value = query
    }
}
