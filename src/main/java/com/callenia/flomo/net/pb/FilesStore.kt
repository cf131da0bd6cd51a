/*
 * Uploads image bytes as a memo_files record tagged with localId, after ensuring the collection
 * exists and refreshing auth. It returns a path relative to the server base, and absolute adds the
 * base URL in front.
 */
package com.callenia.flomo.net.pb

import kotlinx.serialization.json.jsonPrimitive

/**
 * 图片文件上传到 memo_files collection，
 * 前置调用 AdminBootstrap 确保 collection 存在（幂等）。
 * 返回相对 URL: api/files/memo_files/<recordId>/<filename>（展示时由调用方拼 base）。
 */
class FilesStore(val sdk: PbSdk) {

    suspend fun upload(bytes: ByteArray, filename: String, localId: Long, contentType: String = "image/jpeg"): String {
        sdk.bootstrap.ensureMemoFiles()
        sdk.refreshAuthSnapshot()
        val parts = mapOf("localId" to localId.toString())
        val resp = sdk.files.upload("memo_files", "file", filename, bytes, contentType, parts)
        // A response with no stored file name throws PbError.Decode instead of returning a broken
        // path.
        val name = sdk.files.filenameOf(resp, "file")
            ?: throw PbError.Decode("上传响应缺 file")
        val recId = resp["id"]?.jsonPrimitive?.content
        return "api/files/memo_files/$recId/$name"
    }

    fun absolute(relative: String): String = "${sdk.pb.baseUrl}/$relative"
}
