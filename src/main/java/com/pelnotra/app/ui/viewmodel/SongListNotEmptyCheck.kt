package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.Song

/**
 * 歌曲列表是否非空的检查 Lambda
 */
class SongListNotEmptyCheck : Function2<List<Song>, kotlin.coroutines.Continuation<Boolean>, Any> {
    /**
     * Answers at once without suspending: false for an empty list, true otherwise.
     */
    override fun invoke(songs: List<Song>, continuation: kotlin.coroutines.Continuation<Boolean>): Any {
        return songs.isNotEmpty()
    }
}
