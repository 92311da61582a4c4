package com.thegrizzlylabs.sardineandroid

import java.net.URI
import java.util.Date

/**
 * Stand-in for sardine-android's DavResource (the library is served by no registry here): one
 * entry of a PROPFIND answer, with only the members WebDavClient reads.
 */
class DavResource(
    val href: URI,
    val isDirectory: Boolean,
    val contentLength: Long,
    val modified: Date?,
    val contentType: String?
) {
    /** Last segment of the (decoded) path, without the trailing slash of a folder. */
    val name: String
        get() = (href.path ?: "").trimEnd('/').substringAfterLast('/')
}
