/*
 * Plays music in the background: onCreate sets up an OkHttp-backed ExoPlayer whose requests carry
 * URL credentials as a Basic Authorization header, then wraps the player in one MediaSession. The
 * player's audio session ID is kept in companion state so that other code can read it or register
 * a single callback. onDestroy releases the player and the session and resets the ID to 0.
 */
package com.pelnotra.app.service

import android.app.PendingIntent
import android.content.Intent
import android.util.Base64
import android.util.Log
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.pelnotra.app.ui.MainActivity
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class MusicPlaybackService : MediaSessionService() {

    private lateinit var player: ExoPlayer
    private var mediaSession: MediaSession? = null

    companion object {
        private const val TAG = "MusicPlaybackService"
        /**
         * This is shared through the companion; 0 means there is no live player, either before
         * onCreate or after onDestroy.
         */
        private var currentAudioSessionId = 0
        private var audioSessionListener: ((Int) -> Unit)? = null

        /**
         * Only one listener is kept, and setting a new one replaces the earlier one. If a player
         * already exists, the new listener gets the current ID immediately.
         */
        fun setAudioSessionListener(listener: (Int) -> Unit) {
            audioSessionListener = listener
            if (currentAudioSessionId != 0) {
                listener(currentAudioSessionId)
            }
        }

        fun removeAudioSessionListener() {
            audioSessionListener = null
        }

        fun getAudioSessionId(): Int = currentAudioSessionId
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()

        val okHttpClient = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            // Moves credentials embedded in the URL into a Basic Authorization header
            .addInterceptor { chain ->
                val originalRequest = chain.request()
                val url = originalRequest.url
                // An empty user part counts as no credentials. OkHttp returns an empty string for
                // a missing password, so a URL with only a user produces "user:".
                val username = url.username.takeIf { it.isNotEmpty() }
                val password = username?.let { url.password }
                val credentials = if (username != null && password != null) "$username:$password" else null
                
                if (credentials != null) {
                    // NO_WRAP keeps the encoded value on one line, because a header value cannot
                    // contain line breaks.
                    val encodedCredentials = Base64.encodeToString(
                        credentials.toByteArray(Charsets.UTF_8),
                        Base64.NO_WRAP
                    )
                    
                    // The credentials are removed from the URL so that they travel only in the
                    // header.
                    val cleanUrl = url.newBuilder()
                        .username("")
                        .password("")
                        .build()
                    
                    val newRequest = originalRequest.newBuilder()
                        .url(cleanUrl)
                        .header("Authorization", "Basic $encodedCredentials")
                        .build()
                    
                    chain.proceed(newRequest)
                } else {
                    chain.proceed(originalRequest)
                }
            }
            .build()

        // DefaultDataSource handles local and content URIs itself and passes http(s) URIs to the
        // OkHttp factory, so the interceptor only affects network streams.
        val dataSourceFactory = DefaultDataSource.Factory(
            this,
            OkHttpDataSource.Factory(okHttpClient)
                .setUserAgent("MusicPlayer-Android/1.0")
        )
        
        // Passing true with the attributes lets ExoPlayer manage audio focus. Becoming-noisy
        // handling pauses playback when output leaves the headphones.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Storing the ID lets setAudioSessionListener replay it to listeners that register later.
        currentAudioSessionId = player.audioSessionId
        audioSessionListener?.invoke(currentAudioSessionId)
        Log.d(TAG, "Audio session ID: $currentAudioSessionId")

        player.addListener(object : Player.Listener {})

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val sessionActivityIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivityIntent)
            .build()
    }

    /**
     * Every controller gets the same session; this is null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player
        // When the task is swiped away, the service stops only if playback is paused or the queue
        // is empty. With no session, neither check is true and the service keeps running.
        if (player?.playWhenReady == false || player?.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The listener is not notified of this reset.
        currentAudioSessionId = 0
        mediaSession?.run {
            // Inside run, player refers to the session's player, which is released before the
            // session.
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
