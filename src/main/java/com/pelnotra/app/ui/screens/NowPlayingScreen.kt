/*
 * Collects playback, equalizer, timer and lyrics state from MusicViewModel and its
 * playerController, and hands it all with callbacks to PlayerScreen. PlayerScreen keeps only
 * UI-local state: whether lyrics are shown, which settings dialog is open, and an unfinished
 * slider drag. Title, artist and cover are taken from the local Song first, then the OnlineSong,
 * then the WebDavSong. The four settings dialogs are picked by a string key and share
 * PlayerSettingsDialog. formatPlayTime turns milliseconds into m:ss for the seek labels and the
 * sleep timer.
 */
package com.pelnotra.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Lyrics
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.pelnotra.app.R
import com.pelnotra.app.data.entity.LyricLine
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.entity.Song
import com.pelnotra.app.data.entity.WebDavSong
import com.pelnotra.app.player.equalizer.EqualizerBand
import com.pelnotra.app.ui.components.LyricsView
import com.pelnotra.app.ui.navigation.Screen
import com.pelnotra.app.ui.theme.appleMusicRed
import com.pelnotra.app.ui.viewmodel.MusicViewModel

/**
 * 正在播放: the current song of any source (local, online or WebDAV) with its controls, lyrics in
 * sync and the speed, pitch, equalizer and timer settings.
 */
@Composable
fun NowPlayingScreen(
    viewModel: MusicViewModel,
    currentSong: Song?,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleShuffle: () -> Unit,
    onToggleRepeat: () -> Unit,
    navController: NavHostController
) {
    // Read so that a band change recomposes the equalizer sliders.
    viewModel.equalizerBandLevels.collectAsState().value
    // The flows are collected inside this destination, so position and timer
    // updates only recompose while NowPlaying is composed. getEqBands() is a
    // plain call, read again on each recomposition.
    PlayerScreen(
        song = currentSong,
        isPlaying = isPlaying,
        currentPosition = viewModel.playerController.currentPosition.collectAsState().value,
        duration = viewModel.playerController.duration.collectAsState().value,
        playbackSpeed = viewModel.playerController.playbackSpeed.collectAsState().value,
        playbackPitch = viewModel.playerController.playbackPitch.collectAsState().value,
        eqEnabled = viewModel.eqEnabled.collectAsState().value,
        eqPreset = viewModel.eqPreset.collectAsState().value,
        eqBands = viewModel.getEqBands(),
        bassBoost = viewModel.bassBoost.collectAsState().value,
        loudnessGain = viewModel.loudnessGain.collectAsState().value,
        virtualizerEnabled = viewModel.virtualizerEnabled.collectAsState().value,
        onPlayPauseClick = { if (isPlaying) viewModel.pause() else viewModel.resume() },
        onSeek = viewModel::seekTo,
        onNavigateBack = { navController.popBackStack() },
        onSpeedChange = viewModel::setPlaybackSpeed,
        onPitchChange = viewModel::setPlaybackPitch,
        onEqEnabledChange = viewModel::setEqEnabled,
        onEqPresetChange = viewModel::applyEqPreset,
        onEqBandChange = viewModel::setEqBand,
        onBassBoostChange = viewModel::setBassBoost,
        onLoudnessGainChange = viewModel::setLoudnessGain,
        onVirtualizerChange = viewModel::setVirtualizerEnabled,
        // 定时器功能
        isTimerActive = viewModel.isTimerActive.collectAsState().value,
        timerRemainingMs = viewModel.timerRemainingMs.collectAsState().value,
        onSetTimer = viewModel::setTimerMinutes,
        onCancelTimer = viewModel::cancelSleepTimer,
        onlineSong = viewModel.currentOnlineSong.collectAsState().value,
        webDavSong = viewModel.currentPlayingWebDavSong.collectAsState().value,
        shuffleMode = viewModel.playerController.shuffleMode.collectAsState().value,
        repeatMode = viewModel.playerController.repeatMode.collectAsState().value,
        onSkipNext = onSkipNext,
        onSkipPrevious = onSkipPrevious,
        onToggleShuffle = onToggleShuffle,
        onToggleRepeat = onToggleRepeat,
        onOpenQueue = { navController.navigate(Screen.Queue.route) },
        onOpenEqualizer = { navController.navigate(Screen.Equalizer.route) },
        lyrics = viewModel.lyrics.collectAsState().value,
        currentLyricIndex = viewModel.currentLyricIndex.collectAsState().value,
        lyricOffset = viewModel.lyricOffset.collectAsState().value,
        onAdjustLyricOffset = viewModel::adjustLyricOffset,
        onResetLyricOffset = viewModel::resetLyricOffset,
        lyricsAlignment = viewModel.lyricsAlignment.collectAsState().value,
        lyricsBlurEnabled = viewModel.lyricsBlurEnabled.collectAsState().value,
        lyricsFontSize = viewModel.lyricsFontSize.collectAsState().value,
        lyricsLineSpacing = viewModel.lyricsLineSpacing.collectAsState().value,
        onLyricsAlignmentChange = viewModel::setLyricsAlignment,
        onLyricsBlurChange = viewModel::setLyricsBlurEnabled,
        onLyricsFontSizeChange = viewModel::setLyricsFontSize,
        onLyricsLineSpacingChange = viewModel::setLyricsLineSpacing
    )
}

/** The player itself, stateless: every value comes in and every change goes out. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlayerScreen(
    song: Song?,
    isPlaying: Boolean,
    currentPosition: Long,
    duration: Long,
    playbackSpeed: Float,
    playbackPitch: Float,
    eqEnabled: Boolean,
    eqPreset: Int,
    eqBands: List<EqualizerBand>,
    bassBoost: Int,
    loudnessGain: Int,
    virtualizerEnabled: Boolean,
    onPlayPauseClick: () -> Unit,
    onSeek: (Long) -> Unit,
    onNavigateBack: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    onPitchChange: (Float) -> Unit,
    onEqEnabledChange: (Boolean) -> Unit,
    onEqPresetChange: (Int) -> Unit,
    onEqBandChange: (Int, Int) -> Unit,
    onBassBoostChange: (Int) -> Unit,
    onLoudnessGainChange: (Int) -> Unit,
    onVirtualizerChange: (Boolean) -> Unit,
    isTimerActive: Boolean,
    timerRemainingMs: Long,
    onSetTimer: (Int) -> Unit,
    onCancelTimer: () -> Unit,
    onlineSong: OnlineSong?,
    webDavSong: WebDavSong?,
    shuffleMode: Boolean,
    repeatMode: Int,
    onSkipNext: () -> Unit,
    onSkipPrevious: () -> Unit,
    onToggleShuffle: () -> Unit,
    onToggleRepeat: () -> Unit,
    onOpenQueue: () -> Unit,
    onOpenEqualizer: () -> Unit,
    lyrics: List<LyricLine>,
    currentLyricIndex: Int,
    lyricOffset: Long,
    onAdjustLyricOffset: (Long) -> Unit,
    onResetLyricOffset: () -> Unit,
    lyricsAlignment: String,
    lyricsBlurEnabled: Boolean,
    lyricsFontSize: Int,
    lyricsLineSpacing: Int,
    onLyricsAlignmentChange: (String) -> Unit,
    onLyricsBlurChange: (Boolean) -> Unit,
    onLyricsFontSizeChange: (Int) -> Unit,
    onLyricsLineSpacingChange: (Int) -> Unit
) {
    // Local songs win over online ones and online over WebDAV, as the controller sets only one.
    val title = song?.title ?: onlineSong?.name ?: webDavSong?.title
    // Unlike title, artist falls back to an empty string, because only a missing title is replaced
    // with "未在播放" below.
    val artist = song?.artist ?: onlineSong?.artist ?: webDavSong?.artist ?: ""
    // Typed Any? so it can hold either albumArtUri or a URL string, both passed to AsyncImage as
    // its model. An empty WebDAV coverUrl counts as no cover. The emptiness check applies only to
    // the WebDAV source.
    val cover: Any? = song?.albumArtUri ?: onlineSong?.getCoverUrl() ?: webDavSong?.coverUrl?.takeIf { it.isNotEmpty() }

    // Three things toggle this: the lyrics icon in the top bar, a tap anywhere on the cover area,
    // and a background tap inside LyricsView. It is held with remember, so it returns to false
    // when the screen leaves composition.
    var showLyrics by remember { mutableStateOf(false) }
    // Null means no dialog. The when block at the end matches "speed", "timer", "eq" and "lyrics";
    // any other string opens nothing.
    var dialog by remember { mutableStateOf<String?>(null) }
    // While the slider is dragged it shows the drag, and the seek happens on release.
    var dragPosition by remember { mutableStateOf<Float?>(null) }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        TopAppBar(
            title = { Text(stringResource(R.string.now_playing)) },
            navigationIcon = {
                IconButton(onClick = onNavigateBack) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Back") }
            },
            actions = {
                IconButton(onClick = { showLyrics = !showLyrics }) {
                    // The red tint marks that the lyrics view is the one on screen.
                    Icon(Icons.Default.Lyrics, contentDescription = stringResource(R.string.lyrics), tint = if (showLyrics) appleMusicRed else MaterialTheme.colorScheme.onSurface)
                }
                IconButton(onClick = onOpenQueue) { Icon(Icons.Default.QueueMusic, contentDescription = "播放队列") }
            }
        )

        // weight(1f) gives this box whatever height the top bar and the controls below leave. The
        // cover and the lyrics take turns in that space.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (showLyrics) {
                LyricsView(
                    lyrics = lyrics,
                    currentIndex = currentLyricIndex,
                    highlightColor = appleMusicRed,
                    alignment = lyricsAlignment,
                    blurEnabled = lyricsBlurEnabled,
                    fontSize = lyricsFontSize,
                    lineSpacing = lyricsLineSpacing,
                    // A line shows once position + offset reaches it, so its start is timeMs - offset.
                    onSeekToLyric = { timeMs -> onSeek((timeMs - lyricOffset).coerceAtLeast(0L)) },
                    onBackgroundClick = { showLyrics = false }
                )
            } else {
                // The whole cover column is clickable, not just the artwork, and a tap switches to
                // lyrics.
                Column(
                    modifier = Modifier.fillMaxSize().padding(32.dp).clickable { showLyrics = true },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp))
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                        contentAlignment = Alignment.Center
                    ) {
                        // The note icon is drawn first, so it stays visible beneath the image
                        // until the image paints. With a null cover it is the only thing shown.
                        Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(96.dp), tint = appleMusicRed)
                        if (cover != null) {
                            AsyncImage(model = cover, contentDescription = "专辑封面", modifier = Modifier.fillMaxSize())
                        }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(title ?: "未在播放", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(artist, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }

        // The offset controls appear only with the lyrics, since the offset only moves lyric
        // timing.
        if (showLyrics) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Each tap shifts the lyric offset by 500 ms, down here and up on the matching
                // button.
                TextButton(onClick = { onAdjustLyricOffset(-500L) }) { Text("-0.5s") }
                // Shows the offset in seconds with a forced sign and one decimal. For example,
                // 1500 ms reads "偏移 +1.5s" and -500 ms reads "偏移 -0.5s". Tapping it resets the
                // offset.
                TextButton(onClick = onResetLyricOffset) { Text("偏移 %+.1fs".format(lyricOffset / 1000f)) }
                TextButton(onClick = { onAdjustLyricOffset(500L) }) { Text("+0.5s") }
            }
        }

        // Position is clamped into 0..duration, and the range's upper end is at least 1. A zero or
        // negative duration therefore gives the range 0..1 with value 0 rather than an empty
        // range. A position of 200000 with a duration of 180000 shows as 180000. On release, a
        // seek is sent only if a drag value exists. Then the drag is cleared so the thumb follows
        // currentPosition again.
        Slider(
            value = dragPosition ?: currentPosition.coerceIn(0L, duration.coerceAtLeast(0L)).toFloat(),
            onValueChange = { dragPosition = it },
            onValueChangeFinished = {
                dragPosition?.let { onSeek(it.toLong()) }
                dragPosition = null
            },
            valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
            modifier = Modifier.padding(horizontal = 24.dp)
        )
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            // While dragging, the left label follows the thumb rather than playback. For example,
            // a drag at 65400 ms reads "1:05".
            Text(formatPlayTime(dragPosition?.toLong() ?: currentPosition), style = MaterialTheme.typography.bodySmall)
            Text(formatPlayTime(duration), style = MaterialTheme.typography.bodySmall)
        }

        // Transport row: shuffle, previous, play/pause, next, repeat. Each button only forwards to
        // its callback.
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onToggleShuffle) {
                // Shuffle state shows only through tint and description. Clicking calls
                // onToggleShuffle, and the new value comes back in through shuffleMode.
                Icon(Icons.Default.Shuffle, contentDescription = if (shuffleMode) "随机播放：开" else "随机播放：关", tint = if (shuffleMode) appleMusicRed else MaterialTheme.colorScheme.onSurfaceVariant)
            }
            IconButton(onClick = onSkipPrevious) { Icon(Icons.Default.SkipPrevious, contentDescription = "上一首", modifier = Modifier.size(36.dp)) }
            // The play/pause button is larger than the others, and its icon and description follow
            // isPlaying.
            IconButton(onClick = onPlayPauseClick, modifier = Modifier.size(72.dp)) {
                Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = if (isPlaying) "暂停" else "播放", modifier = Modifier.size(56.dp))
            }
            IconButton(onClick = onSkipNext) { Icon(Icons.Default.SkipNext, contentDescription = "下一首", modifier = Modifier.size(36.dp)) }
            IconButton(onClick = onToggleRepeat) {
                // REPEAT_MODE_ONE and REPEAT_MODE_ALL get their own labels, and every other value
                // gets the "off" label.
                val (icon, label) = when (repeatMode) {
                    Player.REPEAT_MODE_ONE -> Icons.Default.RepeatOne to "单曲循环"
                    Player.REPEAT_MODE_ALL -> Icons.Default.Repeat to "列表循环"
                    else -> Icons.Default.Repeat to "循环：关"
                }
                // The tint checks REPEAT_MODE_OFF directly, so ONE and ALL are red and OFF is
                // grey.
                Icon(icon, contentDescription = label, tint = if (repeatMode == Player.REPEAT_MODE_OFF) MaterialTheme.colorScheme.onSurfaceVariant else appleMusicRed)
            }
        }

        // Each settings button only sets the dialog key, and the dialog itself is drawn after this
        // column.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = { dialog = "speed" }) {
                Icon(Icons.Default.Speed, contentDescription = null)
                // Two decimals. For example, a speed of 1.25 reads " 1.25x".
                Text(" %.2fx".format(playbackSpeed))
            }
            TextButton(onClick = { dialog = "timer" }) {
                Icon(Icons.Default.Timer, contentDescription = null)
                // While a timer runs the label shows the time left instead of "定时". For example,
                // 90000 ms reads " 1:30".
                Text(if (isTimerActive) " " + formatPlayTime(timerRemainingMs) else " 定时")
            }
            IconButton(onClick = { dialog = "eq" }) { Icon(Icons.Default.Equalizer, contentDescription = "音效") }
            IconButton(onClick = { dialog = "lyrics" }) { Icon(Icons.Default.TextFields, contentDescription = "歌词设置") }
        }
    }

    // Shared by the dialog's dismiss and by the actions below that close it after acting.
    val close = { dialog = null }
    when (dialog) {
        "speed" -> PlayerSettingsDialog("播放速度", close) {
            Text("速度 %.2fx".format(playbackSpeed))
            // Values snap to steps of 0.05 by rounding it*20 to an Int and dividing by 20. For
            // example, 1.237 becomes 24.74, then 25, then 1.25. Each drag step is sent at once, so
            // speed changes while the thumb moves.
            Slider(value = playbackSpeed, onValueChange = { onSpeedChange(Math.round(it * 20) / 20f) }, valueRange = 0.5f..2.0f)
            Text("音调 %.2f".format(playbackPitch))
            // Pitch snaps the same way, to steps of 0.05 within 0.5..2.0.
            Slider(value = playbackPitch, onValueChange = { onPitchChange(Math.round(it * 20) / 20f) }, valueRange = 0.5f..2.0f)
            // Resets both speed and pitch to 1, as two separate calls.
            TextButton(onClick = { onSpeedChange(1f); onPitchChange(1f) }) { Text("恢复默认") }
        }
        "timer" -> PlayerSettingsDialog("定时关闭", close) {
            // The remaining time and the cancel button appear only while a timer runs. Cancel also
            // closes the dialog.
            if (isTimerActive) {
                Text("剩余 ${formatPlayTime(timerRemainingMs)}")
                TextButton(onClick = { onCancelTimer(); close() }) { Text("取消定时") }
            }
            // Each preset passes whole minutes to onSetTimer and closes the dialog. The same
            // buttons show whether or not a timer is already running.
            listOf(15, 30, 45, 60, 90).forEach { minutes ->
                TextButton(onClick = { onSetTimer(minutes); close() }) { Text("$minutes 分钟") }
            }
        }
        "eq" -> PlayerSettingsDialog("音效", close) {
            // The arguments are positional, so their order must follow EqualizerControls'
            // parameter order. Swapping two values of the same type would still compile.
            EqualizerControls(
                eqEnabled, eqPreset, eqBands, bassBoost, loudnessGain, virtualizerEnabled,
                onEqEnabledChange, onEqPresetChange, onEqBandChange, onBassBoostChange, onLoudnessGainChange, onVirtualizerChange
            )
            // The dialog closes before navigating, so it is not open when this screen is shown
            // again.
            TextButton(onClick = { close(); onOpenEqualizer() }) { Text("全部音效设置") }
        }
        "lyrics" -> PlayerSettingsDialog("歌词设置", close) {
            Row {
                // The stored values are "left", "center" and "right", and they are what LyricsView
                // receives as its alignment. The Chinese strings are labels only.
                listOf("left" to "靠左", "center" to "居中", "right" to "靠右").forEach { (value, label) ->
                    FilterChip(selected = lyricsAlignment == value, onClick = { onLyricsAlignmentChange(value) }, label = { Text(label) })
                }
            }
            // The blur switch applies as soon as it is toggled, with no confirm step.
            SettingSwitchRow("模糊效果", lyricsBlurEnabled, onLyricsBlurChange)
            Text("字号 $lyricsFontSize")
            // toInt truncates, so a thumb at 20.9 sets 20. Sizes stay within 16..36.
            Slider(value = lyricsFontSize.toFloat(), onValueChange = { onLyricsFontSizeChange(it.toInt()) }, valueRange = 16f..36f)
            Text("行距 $lyricsLineSpacing")
            // Line spacing follows the same truncation, within 4..24.
            Slider(value = lyricsLineSpacing.toFloat(), onValueChange = { onLyricsLineSpacingChange(it.toInt()) }, valueRange = 4f..24f)
        }
    }
}

/** A dialog holding settings that apply as they change, closed with 完成. */
@Composable
private fun PlayerSettingsDialog(title: String, onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Outside taps and 完成 both call onDismiss, and there is no cancel button. Changes are already
    // sent as they happen, so closing only hides the dialog. The scrolling column lets tall
    // content such as the equalizer fit.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(modifier = Modifier.verticalScroll(rememberScrollState())) { content() } },
        confirmButton = { TextButton(onClick = onDismiss) { Text("完成") } }
    )
}

/** m:ss of a millisecond count. */
internal fun formatPlayTime(ms: Long): String {
    // Negative input is clamped to 0. Seconds are split into minutes and zero-padded seconds:
    // 65400 ms becomes 65 s and reads "1:05". Minutes never roll into hours, so 3723000 ms reads
    // "62:03".
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
