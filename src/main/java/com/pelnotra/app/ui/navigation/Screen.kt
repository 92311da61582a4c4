/*
 * Defines each navigation destination as a route string, with createRoute helpers that fill in its
 * placeholders. Numeric IDs are inserted as they are, and free-text names and string IDs are
 * URL-encoded so that slashes or spaces cannot split the path. Optional config IDs are left out
 * entirely when null.
 */
package com.pelnotra.app.ui.navigation

import java.net.URLEncoder

sealed class Screen(val route: String) {
    object Online : Screen("online")
    object Playlist : Screen("playlist")
    object Queue : Screen("queue")
    object NowPlaying : Screen("now_playing")
    /** The bottom bar's name for NowPlaying (same route). */
    object Player : Screen(NowPlaying.route)
    object Search : Screen("search")
    object Library : Screen("library")
    object Navidrome : Screen("navidrome")
    object WebDav : Screen("webdav")
    object Settings : Screen("settings")
    object Account : Screen("account")
    object Messages : Screen("messages")
    object Equalizer : Screen("equalizer")
    object Download : Screen("download")
    object FloatingLyricsSettings : Screen("floating_lyrics_settings")
    
    /**
     * configId is an optional query argument. createRoute(null) drops the query so the destination
     * sees its default, while createRoute(5) gives "navidrome_config_edit?configId=5".
     */
    object NavidromeConfigEdit : Screen("navidrome_config_edit?configId={configId}") {
        fun createRoute(configId: Long? = null): String {
            return if (configId != null) {
                "navidrome_config_edit?configId=$configId"
            } else {
                "navidrome_config_edit"
            }
        }
    }

    object WebDavConfigEdit : Screen("webdav_config_edit?configId={configId}") {
        fun createRoute(configId: Long? = null): String {
            return if (configId != null) {
                "webdav_config_edit?configId=$configId"
            } else {
                "webdav_config_edit"
            }
        }
    }
    
    /**
     * This is a required path argument; the Long goes in unencoded because its digits need no
     * escaping.
     */
    object WebDavBrowser : Screen("webdav_browser/{configId}") {
        fun createRoute(configId: Long): String = "webdav_browser/$configId"
    }

    object NavidromeBrowser : Screen("navidrome_browser/{configId}") {
        fun createRoute(configId: Long): String = "navidrome_browser/$configId"
    }
    
    object AlbumDetail : Screen("album_detail/{albumName}") {
        fun createRoute(albumName: String): String {
            // URLEncoder uses form encoding, so "Abbey Road" becomes "Abbey+Road" and "AC/DC"
            // becomes "AC%2FDC". The code that reads albumName must decode it the same way.
            val encoded = URLEncoder.encode(albumName, "UTF-8")
            return "album_detail/$encoded"
        }
    }
    
    object ArtistDetail : Screen("artist_detail/{artistName}") {
        fun createRoute(artistName: String): String {
            val encoded = URLEncoder.encode(artistName, "UTF-8")
            return "artist_detail/$encoded"
        }
    }
    
    object PlaylistDetail : Screen("playlist_detail/{playlistId}") {
        /**
         * For example, createRoute(42) gives "playlist_detail/42".
         */
        fun createRoute(playlistId: Long): String {
            return "playlist_detail/$playlistId"
        }
    }
    
    object NavidromeAlbumDetail : Screen("navidrome_album/{albumId}/{albumName}") {
        /**
         * Each segment is encoded on its own, so a slash in the ID cannot push part of it into the
         * albumName placeholder.
         */
        fun createRoute(albumId: String, albumName: String): String {
            val encodedId = URLEncoder.encode(albumId, "UTF-8")
            val encodedName = URLEncoder.encode(albumName, "UTF-8")
            return "navidrome_album/$encodedId/$encodedName"
        }
    }
    
    object TopListDetail : Screen("toplist_detail/{topListId}/{topListName}/{updateFrequency}") {
        fun createRoute(topListId: String, topListName: String, updateFrequency: String?): String {
            val encodedId = URLEncoder.encode(topListId, "UTF-8")
            val encodedName = URLEncoder.encode(topListName, "UTF-8")
            // A null frequency becomes an empty last segment: createRoute("7", "Hot", null) gives
            // "toplist_detail/7/Hot/".
            val encodedFreq = URLEncoder.encode(updateFrequency ?: "", "UTF-8")
            return "toplist_detail/$encodedId/$encodedName/$encodedFreq"
        }
    }
}
