/*
 * Defines the app's single Room database over the listed entity tables and exposes the DAOs the
 * rest of the code uses to read and write them. getDatabase hands out one shared instance per
 * process.
 */
package com.pelnotra.app.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelnotra.app.data.dao.LyricOffsetDao
import com.pelnotra.app.data.dao.NavidromeDao
import com.pelnotra.app.data.dao.PlaylistDao
import com.pelnotra.app.data.dao.SongDao
import com.pelnotra.app.data.dao.WebDavDao
import com.pelnotra.app.data.entity.LyricOffset
import com.pelnotra.app.data.entity.NavidromeConfig
import com.pelnotra.app.data.entity.NavidromeSong
import com.pelnotra.app.data.entity.OnlinePlaylistSong
import com.pelnotra.app.data.entity.Playlist
import com.pelnotra.app.data.entity.PlaylistSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavConfig

/**
 * Room compares this version (5) with the version stored on disk; with the destructive fallback
 * below, a change that has no migration drops and recreates every table, losing stored data.
 */
@Database(
    entities = [Song::class, Playlist::class, PlaylistSong::class, WebDavConfig::class, NavidromeConfig::class, LyricOffset::class, NavidromeSong::class, OnlinePlaylistSong::class],
    version = 5,
    exportSchema = false
)
abstract class MusicDatabase : RoomDatabase() {

    abstract fun songDao(): SongDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun webDavDao(): WebDavDao
    abstract fun navidromeDao(): NavidromeDao
    abstract fun lyricOffsetDao(): LyricOffsetDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees an instance fully published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: MusicDatabase? = null

        fun getDatabase(context: Context): MusicDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock because another thread may have built the instance
                // while this one waited.
                INSTANCE?.let { return it }
                // The application context keeps the singleton from holding on to an Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    MusicDatabase::class.java,
                    "music_database"
                )
                    .fallbackToDestructiveMigration()  // 允许版本升级时重建数据库
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
