/*
 * Runs small HTTP servers for tests. The constructor binds a JDK HttpServer whose single context
 * takes every path, wraps each exchange in a Call and passes it to the subclass's handle; any
 * exception becomes a JSON 500, and the exchange is always closed. Call parses the method, path,
 * query, body and bearer token and writes JSON, text or byte replies, while Media builds WAV tones
 * and PNG covers in memory. start must be called before any request is served.
 */
package com.pelnotra.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

/**
 * Shared base of the stand-in servers in stubs/ (not a stand-in itself): a JDK HttpServer on
 * 127.0.0.1 (port 0 = a free port) that hands every request to [handle]; state stays in memory.
 */
abstract class StubServer(port: Int) {
    /**
     * Binding happens here, at construction, so the port is taken before start. A backlog of 0
     * leaves the queue length to the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val gson = Gson()

    init {
        server.createContext("/") { ex ->
            try {
                handle(Call(ex))
            } catch (e: Exception) {
                Call(ex).json(500, mapOf("code" to 500, "message" to (e.message ?: e.javaClass.simpleName)))
            } finally {
                ex.close()
            }
        }
    }

    /**
     * The port actually bound, which is how callers learn the free port chosen when 0 was passed.
     */
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    fun start() = server.start()
    fun stop() = server.stop(0)

    protected abstract fun handle(call: Call)

    inner class Call(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        // Splits the raw query at '&' and each pair at its first '=', then URL-decodes it ('+'
        // becomes a space). A key with no '=' gets "", and a repeated key keeps its last value:
        // "a=1&b&a=2" gives {a=2, b=""}.
        val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').decode() to it.substringAfter('=', "").decode() }
        // Lazy because the request stream can be read only once; later uses get the cached text.
        val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        // A header without the "Bearer " prefix is returned whole.
        val bearer: String? get() = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

        fun <T> bodyAs(type: Class<T>): T = gson.fromJson(body, type)
        // A blank body parses as an empty object; a body that is not a JSON object throws.
        fun bodyJson(): JsonObject = gson.fromJson(body.ifBlank { "{}" }, JsonObject::class.java)

        fun json(status: Int, value: Any?) = bytes(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())
        fun text(status: Int, text: String) = bytes(status, "text/plain; charset=utf-8", text.toByteArray())
        fun bytes(status: Int, type: String, data: ByteArray) {
            ex.responseHeaders.set("Content-Type", type)
            // For HEAD, a length of -1 sends the headers with no body.
            if (method == "HEAD") ex.sendResponseHeaders(status, -1)
            else { ex.sendResponseHeaders(status, data.size.toLong()); ex.responseBody.write(data) }
        }
        fun redirect(location: String) {
            ex.responseHeaders.set("Location", location)
            ex.sendResponseHeaders(302, -1)
        }

        private fun String.decode() = URLDecoder.decode(this, "UTF-8")
    }
}

/** Media the music stand-ins serve: short WAV sine tones and one-colour PNG covers, made in memory. */
object Media {
    /**
     * Builds 16-bit mono PCM after a 44-byte header. With the defaults there are 8000 × 2 = 16000
     * samples, so 32000 data bytes, a RIFF size of 32036 and 32044 bytes in all; the amplitude is
     * 8000.
     */
    fun wav(frequency: Double, seconds: Double = 2.0, rate: Int = 8000): ByteArray {
        val samples = (rate * seconds).toInt()
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(samples * 2)
        repeat(samples) { buf.putShort((sin(2 * PI * frequency * it / rate) * 8000).toInt().toShort()) }
        return buf.array()
    }

    fun png(rgb: Int, size: Int = 64): ByteArray {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
