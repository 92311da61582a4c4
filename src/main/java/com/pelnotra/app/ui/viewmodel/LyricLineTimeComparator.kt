/*
 * Orders lyric lines by ascending timeMs, so lines with equal times compare as zero.
 */
package com.pelnotra.app.ui.viewmodel

import com.pelnotra.app.data.entity.LyricLine

class LyricLineTimeComparator : Comparator<LyricLine> {
    override fun compare(a: LyricLine, b: LyricLine): Int =
        a.timeMs.compareTo(b.timeMs)
}
