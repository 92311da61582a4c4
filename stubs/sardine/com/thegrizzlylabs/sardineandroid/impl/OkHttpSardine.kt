/*
 * Sends WebDAV requests through one OkHttpClient, adding a Basic Authorization header once
 * setCredentials has run. list sends a Depth 1 allprop PROPFIND and turns each DAV response
 * element into a DavResource; it resolves each href against the requested URL and reads only
 * propstat blocks whose status contains " 200" or that have no status. get and exists send GET and
 * HEAD.
 */
package com.thegrizzlylabs.sardineandroid.impl

import com.thegrizzlylabs.sardineandroid.DavResource
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.w3c.dom.Element

/**
 * Stand-in for sardine-android's OkHttpSardine (served by no registry here), with only what
 * WebDavClient calls: PROPFIND (Depth 1), GET and HEAD over OkHttp, with Basic credentials.
 * A status other than 2xx throws an IOException, as the library does.
 */
class OkHttpSardine(private val client: OkHttpClient = OkHttpClient()) {

    private var credentials: String? = null

    fun setCredentials(username: String, password: String) {
        credentials = Credentials.basic(username, password)
    }

    /** The folder itself comes first, then its children, in the server's order. */
    fun list(url: String): List<DavResource> {
        val body = PROPFIND_BODY.toRequestBody(null)
        val request = request(url).header("Depth", "1").method("PROPFIND", body).build()
        return execute(request) { response ->
            val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                .newDocumentBuilder().parse(response.body!!.byteStream())
            // OkHttp takes the URL as the library does, encoding what a URI refuses (a space, say).
            val base = url.toHttpUrl().toUri()
            doc.getElementsByTagNameNS(DAV, "response").elements().map { toResource(base, it) }
        }
    }

    fun get(url: String): InputStream {
        val response = client.newCall(request(url).get().build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("GET $url: HTTP ${response.code}")
        }
        return response.body!!.byteStream()
    }

    fun exists(url: String): Boolean =
        client.newCall(request(url).head().build()).execute().use { it.isSuccessful }

    private fun request(url: String) = Request.Builder().url(url).apply {
        credentials?.let { header("Authorization", it) }
    }

    private fun <T> execute(request: Request, read: (Response) -> T): T =
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("${request.method} ${request.url}: HTTP ${response.code}")
            read(response)
        }

    private fun toResource(base: URI, response: Element): DavResource {
        val href = base.resolve(response.child("href")?.textContent?.trim() ?: "")
        // Only the properties a propstat reports as found (200) count.
        val props = response.getElementsByTagNameNS(DAV, "propstat").elements()
            .filter { it.child("status")?.textContent?.contains(" 200") ?: true }
            .mapNotNull { it.child("prop") }
        fun prop(name: String) = props.firstNotNullOfOrNull { it.child(name) }
        return DavResource(
            href = href,
            isDirectory = prop("resourcetype")?.child("collection") != null,
            contentLength = prop("getcontentlength")?.textContent?.trim()?.toLongOrNull() ?: -1L,
            modified = prop("getlastmodified")?.textContent?.trim()?.let {
                runCatching { SimpleDateFormat(HTTP_DATE, Locale.US).parse(it) }.getOrNull()
            },
            contentType = prop("getcontenttype")?.textContent?.trim()
        )
    }

    private fun Element.child(name: String): Element? =
        getElementsByTagNameNS(DAV, name).elements().firstOrNull()

    private fun org.w3c.dom.NodeList.elements(): List<Element> =
        (0 until length).map { item(it) as Element }

    companion object {
        private const val DAV = "DAV:"
        private const val HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz"
        private const val PROPFIND_BODY =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>"
    }
}
