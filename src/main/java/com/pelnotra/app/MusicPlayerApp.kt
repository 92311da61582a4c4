package com.pelnotra.app

import android.app.Application
import com.pelnotra.app.data.database.MusicDatabase

/**
 * The application: holds the database that the view model reads.
 */
class MusicPlayerApp : Application() {
    val database: MusicDatabase by lazy { MusicDatabase.getDatabase(this) }
}
