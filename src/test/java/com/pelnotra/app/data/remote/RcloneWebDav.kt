/*
 * Starts an rclone WebDAV server over a directory on a free loopback port, protected by the given
 * user and password, and blocks until it accepts connections. stop() ends the process and waits
 * for it to exit. The server's output goes to rclone.log beside the served directory.
 */
package com.pelnotra.app.data.remote

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** Test helper: Debian's rclone serving [dir] over WebDAV on 127.0.0.1 with Basic credentials. */
class RcloneWebDav(dir: File, val user: String, val password: String) {
    /**
     * Binding port 0 picks a free port. The socket is closed at once so that rclone can bind the
     * same port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(
        "rclone", "serve", "webdav", dir.absolutePath, "--addr", "127.0.0.1:$port", "--user", user, "--pass", password
    ).redirectErrorStream(true).redirectOutput(File(dir.parentFile, "rclone.log")).start()

    init {
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 100 ms until a TCP connect succeeds. It fails if rclone exits or 20 seconds
        // pass first.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "rclone did not start" }
            Thread.sleep(100)
        }
    }

    fun stop() {
        process.destroy()
        process.waitFor()
    }
}
