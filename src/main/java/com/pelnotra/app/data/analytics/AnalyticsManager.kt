/*
 * Keeps a little listening state and turns each session, sound, play, search and download call
 * into one info log line built by record. startSession and endSession bracket a session through
 * sessionStartedAt, and startSound and endSound bracket one sound through currentSound, so
 * endSound logs nothing unless startSound came first. The companion's shared and the top-level
 * getAnalytics hand out one instance for the whole process.
 */
package com.pelnotra.app.data.analytics

import android.content.Context
import android.util.Log

/**
 * 使用分析
 * Records each session, listening and search event as one log line with its fields. No server
 * receives them and nothing reads them back.
 */
class AnalyticsManager(context: Context) {

    /** A song being listened to, from startSound until endSound. */
    data class Sound(
        val songId: String,
        val songTitle: String,
        val artistName: String,
        val albumName: String?,
        val duration: Long,
        val platform: String,
        val startPosition: Long,
        val startedAt: Long = System.currentTimeMillis()
    )

    /**
     * 0 means no session is running; endSession relies on this.
     */
    private var sessionStartedAt = 0L
    private var currentSound: Sound? = null

    /** The sound in progress when it comes from an online platform, else null. */
    val currentOnlineSong: Sound?
        get() = currentSound?.takeIf { it.platform != "local" && it.platform != "webdav" }

    fun startSession(userId: Long?) {
        sessionStartedAt = System.currentTimeMillis()
        record("session_start", "userId" to userId)
    }

    fun endSession(userId: Long?) {
        // With no running session the length is 0, not the whole clock time since the epoch.
        val length = if (sessionStartedAt > 0) System.currentTimeMillis() - sessionStartedAt else 0L
        record("session_end", "userId" to userId, "durationMs" to length)
        // Reset so a repeated endSession reports 0 again.
        sessionStartedAt = 0L
    }

    fun startSound(
        songId: String,
        songTitle: String,
        artistName: String,
        albumName: String?,
        duration: Long,
        platform: String,
        startPosition: Long
    ) {
        // Sound fills startedAt with the current time here, and endSound later subtracts it to get
        // listenedMs.
        val sound = Sound(songId, songTitle, artistName, albumName, duration, platform, startPosition)
        // Replaces any sound still in progress, so only the newest one can be ended.
        currentSound = sound
        record(
            "sound_start", "songId" to songId, "title" to songTitle, "artist" to artistName,
            "album" to albumName, "durationMs" to duration, "platform" to platform, "positionMs" to startPosition
        )
    }

    /** Ends the sound in progress, if any, at [position]; [switched] tells a change of song. */
    fun endSound(position: Long, switched: Boolean) {
        // With no sound in progress nothing is logged, so a second endSound in a row does nothing.
        val sound = currentSound ?: return
        currentSound = null
        record(
            "sound_end", "songId" to sound.songId, "platform" to sound.platform, "positionMs" to position,
            "listenedMs" to System.currentTimeMillis() - sound.startedAt, "switched" to switched
        )
    }

    fun trackSongPlay(userId: Long?, songTitle: String, artistName: String, isOnline: Boolean) {
        record("song_play", "userId" to userId, "title" to songTitle, "artist" to artistName, "online" to isOnline)
    }

    fun trackSearch(userId: Long?, query: String, platform: String, resultCount: Int) {
        record("search", "userId" to userId, "query" to query, "platform" to platform, "results" to resultCount)
    }

    fun trackPlay(userId: Long?, songId: String, songName: String, source: String, platform: String) {
        record(
            "play", "userId" to userId, "songId" to songId, "title" to songName,
            "source" to source, "platform" to platform
        )
    }

    fun trackDownload(userId: Long?, songName: String, quality: String) {
        record("download", "userId" to userId, "title" to songName, "quality" to quality)
    }

    private fun record(event: String, vararg fields: Pair<String, Any?>) {
        // Fields keep their given order and are joined by spaces: record("search", "query" to
        // "jazz", "results" to 3) logs "event=search query=jazz results=3", and a null value
        // prints as null.
        Log.i(TAG, "event=$event " + fields.joinToString(" ") { (name, value) -> "$name=$value" })
    }

    companion object {
        private const val TAG = "Analytics"

        /**
         * Volatile so a thread sees an instance that another thread set, without taking the lock.
         */
        @Volatile
        private var instance: AnalyticsManager? = null

        /**
         * The second null check inside the lock stops two racing callers from building two
         * managers; the application context is passed rather than the caller's.
         */
        internal fun shared(context: Context): AnalyticsManager =
            instance ?: synchronized(this) {
                instance ?: AnalyticsManager(context.applicationContext).also { instance = it }
            }
    }
}

/** The one AnalyticsManager of the process. */
fun getAnalytics(context: Context): AnalyticsManager = AnalyticsManager.shared(context)
