/*
 * Keeps a queue of DownloadTask snapshots in a StateFlow and runs them one at a time on a single
 * worker loop started in init. download adds a PENDING task and sends its id through the pending
 * channel. The worker looks the task up again, publishes it as currentDownload and runs transfer
 * in a job of its own, so cancelDownload can stop it. transfer checks the quota, streams into a
 * .part file while updating progress, renames the file and counts the quota. Every task change
 * goes through changeTask, which also refreshes currentDownload.
 */
package com.pelnotra.app.data.download

import android.content.Context
import android.util.Log
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.preferences.AppPreferences
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.coroutines.coroutineContext

/**
 * A task goes from PENDING to DOWNLOADING and then to COMPLETED, FAILED or CANCELLED;
 * cancelDownload can also move it straight from PENDING to CANCELLED.
 */
enum class DownloadStatus { PENDING, DOWNLOADING, COMPLETED, FAILED, CANCELLED }

/**
 * One song in the download queue. [id] is "platform_songId"; [progress] runs from 0 to 1 while
 * the size is known; [filePath] is set once the file is complete, [error] when it failed.
 */
data class DownloadTask(
    val id: String,
    val song: OnlineSong,
    val quality: String,
    val status: DownloadStatus = DownloadStatus.PENDING,
    val progress: Float = 0f,
    val filePath: String = "",
    val error: String? = null
)

/**
 * 下载管理器
 * Downloads online songs one after another into the download folder, each at the quality asked
 * for, from the music API's audio URL (OnlineSong.getPlayUrl). Every download is first checked
 * against the account's quota and counted once the file is complete.
 */
class DownloadManager(context: Context) {
    private val appContext = context.applicationContext
    private val quotaManager = QuotaManager(appContext)
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
    /**
     * SupervisorJob stops one failed or cancelled transfer from cancelling the worker loop that
     * shares this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The channel is unlimited, so trySend in download never fails for lack of room; it fails only
     * after release has closed it.
     */
    private val pending = Channel<String>(Channel.UNLIMITED)

    /**
     * Volatile because setDownloadDir can run on a different thread from the transfer that reads
     * the folder through targetFile.
     */
    @Volatile
    private var downloadDir = File(AppPreferences(appContext).downloadDir.value)

    @Volatile
    private var currentJob: Job? = null

    /**
     * Kept so cancelDownload can abort the blocking network read, which cancelling the coroutine
     * alone does not interrupt.
     */
    @Volatile
    private var currentCall: Call? = null

    private val _downloadQueue = MutableStateFlow<List<DownloadTask>>(emptyList())
    val downloadQueue: StateFlow<List<DownloadTask>> = _downloadQueue.asStateFlow()

    private val _currentDownload = MutableStateFlow<DownloadTask?>(null)
    val currentDownload: StateFlow<DownloadTask?> = _currentDownload.asStateFlow()

    init {
        scope.launch {
            for (taskId in pending) {
                val task = _downloadQueue.value.find { it.id == taskId }
                // An id can be stale if its task was cancelled or replaced while it waited, so a
                // task that is not PENDING is skipped.
                if (task == null || task.status != DownloadStatus.PENDING) continue
                _currentDownload.value = task
                // Started lazily so currentJob is set before transfer runs, which lets
                // cancelDownload reach the job from its first moment.
                val job = scope.launch(start = CoroutineStart.LAZY) { transfer(task) }
                currentJob = job
                job.start()
                // Waiting here is what keeps downloads to one at a time.
                job.join()
                currentJob = null
                _currentDownload.value = null
            }
        }
    }

    fun setDownloadDir(dir: String) {
        downloadDir = File(dir)
    }

    /**
     * The qualities of PLAYBACK_QUALITY_OPTIONS (id and label, best first) for which the music
     * API answers the song's audio URL.
     */
    suspend fun checkAvailableQualities(song: OnlineSong): List<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            // Each option costs one full request to the audio URL, and use closes the response
            // after only its status is read; a thrown error counts as unavailable.
            AppPreferences.PLAYBACK_QUALITY_OPTIONS.filter { (quality, _) ->
                runCatching {
                    val request = Request.Builder().url(song.getPlayUrl(quality)).build()
                    client.newCall(request).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
        }

    /** Queues [song] at [quality], unless it is already downloaded or in the queue. */
    fun download(song: OnlineSong, quality: String) {
        if (isDownloaded(song)) {
            Log.d(TAG, "Already downloaded: ${song.name}")
            return
        }
        // Platform "p" and id "42" give "p_42", so the same song at another quality gets the same
        // id.
        val taskId = "${song.platform}_${song.id}"
        val active = _downloadQueue.value.any {
            it.id == taskId && (it.status == DownloadStatus.PENDING || it.status == DownloadStatus.DOWNLOADING)
        }
        if (active) return
        val task = DownloadTask(taskId, song, quality)
        // An earlier finished, failed or cancelled task with the same id is dropped, and the new
        // task goes to the end.
        _downloadQueue.update { tasks -> tasks.filterNot { it.id == taskId } + task }
        pending.trySend(taskId)
    }

    /** Queues each song at the best quality the music API answers for; songs with none are skipped. */
    suspend fun autoBestDownload(songs: List<OnlineSong>) {
        // Songs are checked one after another, so each song costs one request per quality option
        // before it is queued.
        songs.forEach { song ->
            val best = checkAvailableQualities(song).firstOrNull()?.first
            if (best != null) download(song, best) else Log.w(TAG, "No quality available: ${song.name}")
        }
    }

    fun cancelDownload(taskId: String) {
        var wasRunning = false
        _downloadQueue.update { tasks ->
            tasks.map { task ->
                if (task.id == taskId && (task.status == DownloadStatus.PENDING || task.status == DownloadStatus.DOWNLOADING)) {
                    // Remembered so that a running transfer, and not only a waiting one, has its
                    // call and job cancelled below.
                    wasRunning = task.status == DownloadStatus.DOWNLOADING
                    task.copy(status = DownloadStatus.CANCELLED)
                } else {
                    task
                }
            }
        }
        // A PENDING task needs only the status change, because the worker skips it when its id
        // comes up.
        if (wasRunning || _currentDownload.value?.id == taskId) {
            currentCall?.cancel()
            currentJob?.cancel()
        }
    }

    fun clearCompleted() {
        _downloadQueue.update { tasks -> tasks.filterNot { it.status == DownloadStatus.COMPLETED } }
    }

    /** True when the song's file, at any quality, is in the download folder. */
    fun isDownloaded(song: OnlineSong): Boolean =
        AppPreferences.PLAYBACK_QUALITY_OPTIONS.any { (quality, _) -> targetFile(song, quality).exists() }

    /**
     * Stops the worker and any running transfer; ids still in the channel are never run.
     */
    fun release() {
        scope.cancel()
        pending.close()
    }

    private suspend fun transfer(task: DownloadTask) {
        // Only a task that is still PENDING moves to DOWNLOADING; if it was cancelled in the
        // meantime, changeTask returns false and nothing is fetched.
        if (!changeTask(task.id) { if (it.status == DownloadStatus.PENDING) it.copy(status = DownloadStatus.DOWNLOADING) else null }) return
        val file = targetFile(task.song, task.quality)
        // Bytes go to a .part file first, so isDownloaded, which looks for the final name, never
        // sees a partial file.
        val partFile = File(file.path + ".part")
        try {
            // With no login, or when the server refuses, this throws and the task ends FAILED
            // before any audio request is made.
            quotaManager.checkQuota(1).getOrThrow()
            val request = Request.Builder().url(task.song.getPlayUrl(task.quality)).build()
            val call = client.newCall(request)
            currentCall = call
            call.execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty response")
                val total = body.contentLength()
                file.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    partFile.outputStream().use { output ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        var done = 0L
                        while (true) {
                            // Checked once per buffer, so a cancelled job stops within one
                            // 8192-byte read.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // contentLength is -1 when the size is unknown, and progress then
                            // stays 0 until completion; for 3,000,000 of 12,000,000 bytes,
                            // progress is 0.25.
                            if (total > 0) changeTask(task.id) { it.copy(progress = done.toFloat() / total) }
                        }
                    }
                }
            }
            // A cancel that arrives after the last read still stops the file from getting its
            // final name.
            coroutineContext.ensureActive()
            if (!partFile.renameTo(file)) throw IOException("Cannot write ${file.path}")
            // The quota is counted only for a complete file; if counting fails, this is logged and
            // the download still succeeds.
            quotaManager.consumeQuota(1).onFailure { Log.w(TAG, "Quota not counted: ${it.message}") }
            changeTask(task.id) { it.copy(status = DownloadStatus.COMPLETED, progress = 1f, filePath = file.path) }
        } catch (e: Exception) {
            partFile.delete()
            // A cancel shows up as a CancellationException, or as an IOException from the aborted
            // call. The job state or the task's own status tells it apart from a real failure.
            if (coroutineContext[Job]?.isCancelled == true || _downloadQueue.value.find { it.id == task.id }?.status == DownloadStatus.CANCELLED) {
                changeTask(task.id) { it.copy(status = DownloadStatus.CANCELLED) }
            } else {
                Log.e(TAG, "Download failed: ${task.song.name}", e)
                changeTask(task.id) { it.copy(status = DownloadStatus.FAILED, error = e.message ?: e.javaClass.simpleName) }
            }
        } finally {
            currentCall = null
        }
    }

    /** Replaces the task [taskId] with what [change] returns; false when it returns null. */
    private fun changeTask(taskId: String, change: (DownloadTask) -> DownloadTask?): Boolean {
        var changed = false
        _downloadQueue.update { tasks ->
            tasks.map { task ->
                if (task.id != taskId) task else (change(task)?.also { changed = true } ?: task)
            }
        }
        // Any task can change here, so currentDownload is swapped only for the fresh copy with the
        // same id and otherwise stays as it was.
        _currentDownload.update { current -> _downloadQueue.value.find { it.id == current?.id } ?: current }
        return changed
    }

    private fun targetFile(song: OnlineSong, quality: String): File {
        // Characters not allowed in file names become underscores: artist "A/B" and name "C: D"
        // give "A_B - C_ D".
        val name = "${song.artist} - ${song.name}".replace(Regex("[\\\\/:*?\"<>|]"), "_")
        // Only "flac" gets a .flac name; every other quality is saved as .mp3, so two non-flac
        // qualities map to the same file.
        return File(downloadDir, "$name.${if (quality == "flac") "flac" else "mp3"}")
    }

    companion object {
        private const val TAG = "DownloadManager"
        private const val BUFFER_SIZE = 8192
    }
}
