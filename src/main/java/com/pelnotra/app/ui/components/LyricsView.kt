/*
 * Renders lyrics as a scrolling list in which the line at currentIndex is highlighted and every
 * other line fades, blurs and shrinks more the farther it is from that line. LyricsView owns the
 * list state, re-scrolls whenever currentIndex changes, and shows a placeholder when there are no
 * lyrics. AppleMusicLyricLine draws each row: it maps its distance from the current line to target
 * alpha, blur and scale values, then animates toward them over 300 ms. A single tap anywhere calls
 * onBackgroundClick, and a double tap on a row passes that row's timeMs to onSeekToLyric.
 */
package com.pelnotra.app.ui.components

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelnotra.app.data.entity.LyricLine
import kotlin.math.abs

@Composable
fun LyricsView(
    lyrics: List<LyricLine>,
    currentIndex: Int,
    modifier: Modifier = Modifier,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    highlightColor: Color = Color.White,
    alignment: String = "center",
    blurEnabled: Boolean = true,
    fontSize: Int = 24,
    lineSpacing: Int = 12,
    onSeekToLyric: ((Long) -> Unit)? = null,
    onBackgroundClick: (() -> Unit)? = null,
) {
    val listState = rememberLazyListState()

    // 跟随当前歌词滚动 - Apple Music 风格平滑滚动
    LaunchedEffect(currentIndex) {
        // A negative currentIndex, such as -1 before the first timed line, skips scrolling
        // entirely, as does an empty list.
        if (currentIndex >= 0 && lyrics.isNotEmpty()) {
            // 偏移 -200，使当前行与列表顶部留出一段距离
            listState.animateScrollToItem(
                index = maxOf(0, currentIndex),
                scrollOffset = -200
            )
        }
    }

    // Any alignment string other than "left" or "right" falls back to centering; the row uses the
    // same string mapping for its text alignment.
    val horizontalAlignment = when (alignment) {
        "left" -> Alignment.Start
        "right" -> Alignment.End
        else -> Alignment.CenterHorizontally
    }

    // With no lyrics, the whole area is a ripple-free tap target, so background taps still reach
    // onBackgroundClick.
    if (lyrics.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { onBackgroundClick?.invoke() },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "暂无歌词",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Medium,
                color = textColor.copy(alpha = 0.4f)
            )
        }
    } else {
        // The 200 dp vertical content padding gives the first and last lines room to scroll away
        // from the list edges.
        LazyColumn(
            state = listState,
            modifier = modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 200.dp),
            horizontalAlignment = horizontalAlignment
        ) {
            // The key joins the index with timeMs, so lines sharing a timestamp still get distinct
            // keys.
            itemsIndexed(
                items = lyrics,
                key = { index, lyric -> "${index}_${lyric.timeMs}" }
            ) { index, lyric ->
                AppleMusicLyricLine(
                    text = lyric.text,
                    timeMs = lyric.timeMs,
                    index = index,
                    currentIndex = currentIndex,
                    highlightColor = highlightColor,
                    textColor = textColor,
                    alignment = alignment,
                    blurEnabled = blurEnabled,
                    fontSize = fontSize,
                    lineSpacing = lineSpacing,
                    onTap = onBackgroundClick,
                    onDoubleTap = onSeekToLyric
                )
            }
        }
    }
}

@Composable
private fun AppleMusicLyricLine(
    text: String,
    timeMs: Long,
    index: Int,
    currentIndex: Int,
    highlightColor: Color,
    textColor: Color,
    alignment: String,
    blurEnabled: Boolean,
    fontSize: Int,
    lineSpacing: Int,
    onTap: (() -> Unit)? = null,
    onDoubleTap: ((Long) -> Unit)? = null,
) {
    val distance = abs(index - currentIndex)
    val isActive = index == currentIndex

    // Apple Music 风格的透明度过渡
    val targetAlpha = remember(distance, isActive) {
        if (isActive) 1.0f else when (distance) {
            1 -> 0.70f
            2 -> 0.50f
            3 -> 0.35f
            4 -> 0.25f
            else -> 0.15f
        }
    }

    // 模糊效果 - 非当前行模糊，远离越多越模糊
    val targetBlur = remember(distance, isActive, blurEnabled) {
        // Blur is forced to zero when disabled or below Android 12 (API S), because Modifier.blur
        // only takes effect from that level.
        if (!blurEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) 0f
        else if (isActive) 0f else when (distance) {
            1 -> 0.5f
            2 -> 1.0f
            3 -> 1.5f
            4 -> 2.0f
            else -> 3.0f
        }
    }

    // 缩放效果 - 当前行稍大，远离行缩小
    val targetScale = remember(distance, isActive) {
        // Only the two immediate neighbours get 0.95; every farther line gets 0.90.
        if (isActive) 1.0f else when (distance) {
            1 -> 0.95f
            else -> 0.90f
        }
    }

    // When currentIndex changes, each visible row animates from its old target to its new one
    // instead of jumping.
    val animatedAlpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = tween(durationMillis = 300),
        label = "alpha"
    )

    val animatedBlur by animateFloatAsState(
        targetValue = targetBlur,
        animationSpec = tween(durationMillis = 300),
        label = "blur"
    )

    val animatedScale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = tween(durationMillis = 300),
        label = "scale"
    )

    val textColorResolved = if (isActive) highlightColor else textColor

    // Skipping the blur modifier at zero keeps the active line and unblurred rows free of any blur
    // layer.
    val blurModifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && animatedBlur > 0f) {
        Modifier.blur(animatedBlur.dp)
    } else {
        Modifier
    }

    val textAlign = when (alignment) {
        "left" -> androidx.compose.ui.text.style.TextAlign.Start
        "right" -> androidx.compose.ui.text.style.TextAlign.End
        else -> androidx.compose.ui.text.style.TextAlign.Center
    }

    // With the default fontSize of 24, the active line is 24 sp with 32 sp line height, and
    // inactive lines are 22 sp with 30 sp.
    val activeFontSize = fontSize.sp
    val inactiveFontSize = (fontSize - 2).sp
    val activeLineHeight = (fontSize + 8).sp
    val inactiveLineHeight = (fontSize + 6).sp

    // pointerInput comes before padding so the padded area is also tappable. Its keys restart the
    // gesture detector when timeMs or either callback changes, so a stale timestamp is never sent.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(timeMs, onTap, onDoubleTap) {
                // Because onDoubleTap is set, detectTapGestures reports a single tap only after
                // the double-tap timeout, so onTap fires with a short delay.
                detectTapGestures(
                    onTap = { onTap?.invoke() },
                    onDoubleTap = { onDoubleTap?.invoke(timeMs) }
                )
            }
            .padding(horizontal = 24.dp, vertical = lineSpacing.dp)
            .then(blurModifier)
            .alpha(animatedAlpha)
            .scale(animatedScale),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = textColorResolved,
            style = MaterialTheme.typography.headlineMedium.copy(
                fontSize = if (isActive) activeFontSize else inactiveFontSize,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.SemiBold,
                lineHeight = if (isActive) activeLineHeight else inactiveLineHeight
            ),
            textAlign = textAlign,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
