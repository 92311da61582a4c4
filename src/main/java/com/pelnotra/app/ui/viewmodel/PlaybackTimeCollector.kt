/*
 * While playback runs, adds up listening time: on a true emission it loops once per second and
 * reports the milliseconds since the last tick to trackListenTime.
 */
package com.pelnotra.app.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class PlaybackTimeCollector(
    private val lastUpdateTime: Ref.LongRef,
    private val viewModel: MusicViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            lastUpdateTime.element = System.currentTimeMillis()
            while (viewModel.playerController.isPlaying.value) {
                delay(1000)
                // The check runs again after the delay, so a pause during the sleep reports
                // nothing for that partial second; for example, ticks at 0 and 1003 ms report
                // 1003.
                if (viewModel.playerController.isPlaying.value) {
                    val now = System.currentTimeMillis()
                    val elapsed = now - lastUpdateTime.element
                    viewModel.trackListenTime(elapsed)
                    lastUpdateTime.element = now
                }
            }
        }
    }
}
