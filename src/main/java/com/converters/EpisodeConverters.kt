package com.converters

import com.socast.common.models.ItemModel

/** The episode pointing at the file downloaded to [path]; [downloadState] 2 is "downloaded". */
fun convertToLocalEpisode(episode: ItemModel, path: String, downloadState: Int): ItemModel =
    if (downloadState == 2) episode.copy(url = path) else episode
