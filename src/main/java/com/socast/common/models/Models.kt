package com.socast.common.models

/** A row of the stations list: a station, under a header row when [isHeader]. */
data class SectionedModel(val group: String, val isHeader: Boolean, val players: Players)

/** A podcast episode and the URL of its media file. */
data class ItemModel(val title: String, val author: String, val url: String)

/**
 * Every field may be null, so display code must supply fallbacks.
 */
data class Podcast(val mainImageUrl: String?, val title: String?, val duration: String?)
