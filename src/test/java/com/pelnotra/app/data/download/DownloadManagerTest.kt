package com.pelnotra.app.data.download

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelnotra.app.data.entity.OnlineSong
import com.pelnotra.app.data.preferences.AppPreferences
import com.pelnotra.app.data.repository.AccountRepository
import com.pelnotra.stubs.AccountServer
import com.pelnotra.stubs.MusicApiServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val music = MusicApiServer().apply { start() }
    private lateinit var account: AccountServer
    private lateinit var manager: DownloadManager

    @After fun stop() {
        manager.release()
        music.stop()
        account.stop()
    }

    /**
     * register also logs the user in. With login false, the manager has no session, and the first
     * download is refused.
     */
    private fun start(dailyFree: Int, login: Boolean = true) = runBlocking {
        account = AccountServer(dailyFree = dailyFree).apply { start() }
        AppPreferences(context).setBackendServerUrl(account.url)
        if (login) AccountRepository(context).register("ann", "ann@example.org", "secret1").getOrThrow()
        manager = DownloadManager(context).apply { setDownloadDir(tmp.root.path) }
    }

    // The stand-in's audio URL; the song's streamUrl carries it (getPlayUrl's own URL has a blanked piece).
    private fun song(id: String, name: String = "Song $id") = OnlineSong(
        id = id, name = name, artist = "Sine Quartet", platform = "netease",
        streamUrl = "${music.url}/api/?source=netease&id=$id&type=url&br=320k"
    )

    /**
     * Waits up to 10 s for the first queue value in which the song's task is neither PENDING nor
     * DOWNLOADING, then returns that task. Task ids join the platform and the song id with an
     * underscore.
     */
    private fun finished(id: String): DownloadTask = runBlocking {
        withTimeout(10_000) {
            manager.downloadQueue.first { tasks ->
                tasks.any { it.id == "netease_$id" && it.status !in listOf(DownloadStatus.PENDING, DownloadStatus.DOWNLOADING) }
            }.first { it.id == "netease_$id" }
        }
    }

    @Test fun downloadsIntoTheFolderOnceAndCancels() = runBlocking {
        start(dailyFree = 10)
        val song = song("1001", "Morning Tone")
        // Song 1001 is offered in every quality, so the result equals the full options list. Id
        // 9999 gets an empty list.
        assertEquals(AppPreferences.PLAYBACK_QUALITY_OPTIONS, manager.checkAvailableQualities(song))
        assertEquals(emptyList<Pair<String, String>>(), manager.checkAvailableQualities(song("9999")))

        manager.download(song, "320k")
        val task = finished("1001")
        assertEquals(DownloadStatus.COMPLETED, task.status)
        assertEquals(File(tmp.root, "Sine Quartet - Morning Tone.mp3").path, task.filePath)
        assertEquals("RIFF", File(task.filePath).readBytes().copyOf(4).decodeToString())
        assertTrue(manager.isDownloaded(song))

        // Already downloaded: no second task, no second fetch, the quota counted once.
        manager.download(song, "flac")
        assertEquals(1, manager.downloadQueue.value.size)
        assertEquals(1, QuotaManager(context).refreshQuotaInfo().getOrThrow().usedToday)

        // Cancel while the bytes arrive: the task ends cancelled and leaves no file.
        val stall = CountDownLatch(1)
        // Listens on a free port, announces 1,000,000 bytes, sends 1000 and then blocks on the
        // latch, so the transfer stays open until the test releases it.
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.sendResponseHeaders(200, 1_000_000)
                runCatching { ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush(); stall.await() }
                ex.close()
            }
            start()
        }
        val slowSong = song("1002").copy(streamUrl = "http://127.0.0.1:${slow.address.port}/a.mp3")
        manager.download(slowSong, "320k")
        // Waits for progress above zero, so the cancel lands during the transfer rather than
        // before it starts.
        withTimeout(10_000) { manager.currentDownload.first { it?.id == "netease_1002" && it.progress > 0f } }
        manager.cancelDownload("netease_1002")
        assertEquals(DownloadStatus.CANCELLED, finished("1002").status)
        // The latch is released only after the status check, which shows the status turns before
        // the transfer ends.
        stall.countDown()
        slow.stop(0)
        // The status turns at once; the transfer then ends and removes its partial file.
        withTimeout(10_000) { manager.currentDownload.first { it == null } }
        assertFalse(manager.isDownloaded(slowSong))
        // Only the first download's file is left in the folder.
        assertEquals(listOf("Sine Quartet - Morning Tone.mp3"), tmp.root.list()!!.toList())

        // clearCompleted removes only the completed task; the cancelled one stays in the queue.
        manager.clearCompleted()
        assertEquals(listOf(DownloadStatus.CANCELLED), manager.downloadQueue.value.map { it.status })
    }

    /**
     * The quota here is one download a day. Without login, the download fails with the
     * not-logged-in message. After registering, the first download completes and the next is
     * refused with the quota message, leaving no file.
     */
    @Test fun downloadsPastTheQuotaOrWithoutLoginAreRefused() = runBlocking {
        start(dailyFree = 1, login = false)
        manager.download(song("1001"), "320k")
        // The refused attempt uses none of the single free download, since the next one still
        // completes.
        assertEquals("未登录", finished("1001").error)

        AccountRepository(context).register("bob", "bob@example.org", "secret1").getOrThrow()
        manager.download(song("1001"), "320k")
        assertEquals(DownloadStatus.COMPLETED, finished("1001").status)
        manager.download(song("1003"), "320k")
        val refused = finished("1003")
        assertEquals(DownloadStatus.FAILED, refused.status)
        assertEquals("今日下载额度不足", refused.error)
        assertFalse(manager.isDownloaded(song("1003")))
        // The cached quota already shows 0 remaining, without a fresh request.
        assertEquals(0, QuotaManager(context).getCachedOrDefaultQuotaInfo().remaining)
    }
}
