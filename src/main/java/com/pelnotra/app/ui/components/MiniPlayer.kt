/*
 * Shows a draggable round floating button with the current track's cover, which spins while
 * playback runs. MiniPlayer collects the current song from three controller flows (local, online,
 * WebDAV) and picks a cover source from them. It also holds the drag offset in state that is
 * loaded from shared preferences and saved back to them. FloatingAlbumButton only draws and
 * reports input: it applies the offsets it is given, sends drag deltas back through onDrag, saves
 * through onDragEnd when a drag ends or is cancelled, and calls onClick for taps made while no
 * drag is running. Nothing is drawn while none of the three flows holds a song.
 */
package com.pelnotra.app.ui.components

import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.pelnotra.app.R
import com.pelnotra.app.player.MusicPlayerController
import com.pelnotra.app.ui.theme.appleMusicRed
import java.io.File
import kotlin.math.roundToInt

@Composable
fun MiniPlayer(
    playerController: MusicPlayerController,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // collectAsState recomposes this function whenever any of these flows emits, so the cover and
    // play state follow the controller.
    val currentSong by playerController.currentSong.collectAsState()
    val currentOnlineSong by playerController.currentOnlineSong.collectAsState()
    val currentWebDavSong by playerController.currentWebDavSong.collectAsState()
    val isPlaying by playerController.isPlaying.collectAsState()

    val hasSong = currentSong != null || currentOnlineSong != null || currentWebDavSong != null

    // Absolute WebDAV cover paths are local cache files
    val albumArt: Any? = currentSong?.albumArtUri?.toString()
        ?: if (currentOnlineSong != null) {
            // A local song's art URI wins. If there is no local song, or it has no art, an online
            // song's cover URL is used. The WebDAV cover counts only when there is no online song.
            currentOnlineSong?.getCoverUrl()
        } else {
            currentWebDavSong?.coverUrl?.let { path ->
                if (path.startsWith("/")) File(path) else path
            }
        }

    // Returning here comes after the collectors and before the remember calls. So the prefs and
    // offsets below leave the composition while no song is set, and are read from preferences
    // again once one appears.
    if (!hasSong) return

    // Remembered so the preferences lookup is not repeated on every recomposition.
    val prefs = remember {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Starts from the saved pixel offset; 0f on both axes is the button's unshifted position.
    var offsetX by remember { mutableFloatStateOf(prefs.getFloat(KEY_OFFSET_X, 0f)) }
    var offsetY by remember { mutableFloatStateOf(prefs.getFloat(KEY_OFFSET_Y, 0f)) }

    val config = LocalConfiguration.current
    val density = LocalDensity.current
    // Screen sizes are turned into pixels because the offsets and drag deltas are in pixels.
    val screenWidthPx = with(density) { config.screenWidthDp.dp.toPx() }
    val screenHeightPx = with(density) { config.screenHeightDp.dp.toPx() }
    val buttonSizePx = with(density) { 100.dp.toPx() }
    val bottomPaddingPx = with(density) { 160.dp.toPx() }

    // Offsets only move the button left and up, kept within the screen
    val onDrag = remember(screenWidthPx, buttonSizePx, screenHeightPx, bottomPaddingPx) {
        { dx: Float, dy: Float ->
            val maxX = -(screenWidthPx - buttonSizePx)
            // Example: on a 1080 by 2400 px screen at density 3, the 100 dp button width is 300
            // px, so maxX is -780. The 160 dp bottom padding is 480 px, so maxY is -1920.
            val maxY = -(screenHeightPx - bottomPaddingPx)
            // Clamping keeps a drag to the right or downward past the start point at 0 rather than
            // going positive.
            val newX = (offsetX + dx).coerceIn(maxX, 0f)
            val newY = (offsetY + dy).coerceIn(maxY, 0f)
            // These are delegated state writes, so the button moves on recomposition. The
            // remembered lambda reads the state when called, so it always sees the latest offsets.
            offsetX = newX
            offsetY = newY
        }
    }

    // apply() writes in the background. Both offsets go out together, so a restart restores the
    // last position.
    val onDragEnd = {
        prefs.edit().putFloat(KEY_OFFSET_X, offsetX).putFloat(KEY_OFFSET_Y, offsetY).apply()
    }

    FloatingAlbumButton(
        albumArt = albumArt,
        isPlaying = isPlaying,
        onClick = onClick,
        offsetX = offsetX,
        offsetY = offsetY,
        onDrag = onDrag,
        onDragEnd = onDragEnd,
        modifier = modifier
    )
}

/**
 * Keeps only the rotation and drag-flag state itself; position and actions come from the caller.
 */
@Composable
private fun FloatingAlbumButton(
    albumArt: Any?,
    isPlaying: Boolean,
    onClick: () -> Unit,
    offsetX: Float,
    offsetY: Float,
    onDrag: (Float, Float) -> Unit,
    onDragEnd: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    val infiniteTransition = rememberInfiniteTransition(label = "rotation")

    // One full turn every 20 seconds at constant speed, restarting from 0 after 360, which is 18
    // degrees per second.
    val rotationAngle by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 20000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotationAngle"
    )

    var currentRotation by remember { mutableFloatStateOf(0f) }

    // The infinite transition keeps running while paused. On resume the cover shows the
    // transition's current angle, not the frozen one.
    val animatedRotation = if (isPlaying) {
        rotationAngle
    } else {
        currentRotation
    }

    // Freeze the cover angle while paused
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            // Runs whenever isPlaying changes, including the first composition. A pause captures
            // the angle at that moment; starting out paused captures a value near 0.
            currentRotation = rotationAngle
        }
    }

    // Set for the duration of a drag so the tap handler below can ignore a press that turned into
    // a drag.
    var isDragging by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .offset {
                // Rounds to whole pixels; for example, -120.6 becomes -121.
                IntOffset(
                    x = offsetX.roundToInt(),
                    y = offsetY.roundToInt()
                )
            }
            .padding(16.dp)
            .pointerInput(Unit) {
                // change.consume() keeps parent gesture handlers from also acting on the drag. A
                // cancel saves too, so a partial move is kept.
                detectDragGestures(
                    onDragStart = { isDragging = true },
                    onDragEnd = {
                        isDragging = false
                        onDragEnd()
                    },
                    onDragCancel = {
                        isDragging = false
                        onDragEnd()
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        onDrag(dragAmount.x, dragAmount.y)
                    }
                )
            },
        contentAlignment = Alignment.BottomEnd
    ) {
        // This 72 dp box only casts the red-tinted shadow behind the 68 dp disc; both are stacked
        // at the bottom end.
        Box(
            modifier = Modifier
                .size(72.dp)
                .shadow(
                    elevation = 12.dp,
                    shape = CircleShape,
                    ambientColor = appleMusicRed.copy(alpha = 0.3f),
                    spotColor = appleMusicRed.copy(alpha = 0.3f)
                )
        )

        // rotate comes last in the chain, so only the cover and centre dot turn. The circular clip
        // and sweep border stay fixed.
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(CircleShape)
                .background(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.surfaceVariant,
                            MaterialTheme.colorScheme.surface
                        )
                    )
                )
                .border(
                    width = 3.dp,
                    brush = Brush.sweepGradient(
                        colors = listOf(
                            appleMusicRed,
                            appleMusicRed.copy(alpha = 0.7f),
                            appleMusicRed.copy(alpha = 0.4f),
                            appleMusicRed.copy(alpha = 0.7f),
                            appleMusicRed
                        )
                    ),
                    shape = CircleShape
                )
                .pointerInput(Unit) {
                    // A press that ends a drag does not open the player.
                    detectTapGestures(
                        onTap = {
                            if (!isDragging) onClick()
                        }
                    )
                }
                .rotate(animatedRotation),
            contentAlignment = Alignment.Center
        ) {
            // Coil decodes at 200 by 200 px. The data may be a String, a File or null; null or a
            // failed load shows ic_music_note through error.
            val imageRequest = ImageRequest.Builder(context)
                .data(albumArt)
                .size(200, 200)
                .crossfade(true)
                .build()

            AsyncImage(
                model = imageRequest,
                contentDescription = "专辑封面",
                modifier = Modifier
                    .size(62.dp)
                    .clip(CircleShape),
                error = painterResource(id = R.drawable.ic_music_note),
                contentScale = ContentScale.Crop
            )

            // Small ringed dot drawn over the centre of the cover; it turns with it.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface)
                    .border(
                        width = 2.dp,
                        color = appleMusicRed.copy(alpha = 0.8f),
                        shape = CircleShape
                    )
            )
        }

        // A red dot in the top-end corner, shown only while playing.
        if (isPlaying) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-4).dp, y = 4.dp)
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(appleMusicRed)
                    .border(
                        width = 1.5.dp,
                        color = MaterialTheme.colorScheme.surface,
                        shape = CircleShape
                    )
            )
        }
    }
}

/**
 * Offsets are stored in pixels, so on a different screen density the same values give a different
 * position in dp.
 */
private const val PREFS_NAME = "mini_player_prefs"
private const val KEY_OFFSET_X = "offset_x"
private const val KEY_OFFSET_Y = "offset_y"
