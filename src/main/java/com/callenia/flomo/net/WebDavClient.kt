/*
 * Sends WebDAV requests through OkHttp without a proxy, each built by req with a precomputed Basic
 * header. put runs on the IO dispatcher, creates parent collections via mkdirs, then uploads UTF-8
 * text, and any exception becomes false.
 */
package com.callenia.flomo.net

import java.net.Proxy
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** 极简 WebDAV 客户端。走 HTTP Basic。 */
class WebDavClient(val baseUrl: String, val user: String, val password: String) {
    val http = OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build()
    val auth = "Basic " + Base64.getEncoder()
        .encodeToString("$user:$password".toByteArray())
    val txt = "text/plain; charset=utf-8".toMediaType()

    /**
     * Trailing slashes on baseUrl are trimmed, so path should begin with one: a base ending in
     * /dav/ plus /a.txt gives .../dav/a.txt.
     */
    fun req(method: String, path: String, body: RequestBody? = null): Request =
        Request.Builder().url(baseUrl.trimEnd('/') + path)
            .header("Authorization", auth).method(method, body).build()

    /** 逐级创建目录（MKCOL）。已存在视为成功 */
    fun mkdirs(path: String): Boolean {
        val parts = path.trim('/').split("/").filter { it.isNotEmpty() }
        var cur = ""
        for (p in parts) {
            cur += "/$p"
            // The codes 201 (created), 405 (already exists) and 301 count as success; any other
            // code or an exception stops the walk with false.
            val r = runCatching { http.newCall(req("MKCOL", cur)).execute().use { it.code == 201 || it.code == 405 || it.code == 301 } }
                .getOrDefault(false)
            if (!r) return false
        }
        return true
    }

    /** 上传 text 到 path（先尝试创建父目录，其结果不影响上传）*/
    suspend fun put(path: String, content: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // For the path /a/b/c.txt, this issues MKCOL for /a and then for /a/b.
            mkdirs(path.substringBeforeLast('/'))
            val body = content.toByteArray().toRequestBody(txt)
            http.newCall(req("PUT", path, body)).execute().use { it.code in 200..299 }
        }
    }.getOrDefault(false)
}
