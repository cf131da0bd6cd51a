/*
 * Sends a file plus text fields as one multipart/form-data POST that creates a record in a
 * collection, running on the IO dispatcher with its own OkHttpClient. The base URL and Json
 * decoder come from the PocketBase instance, and the Authorization value comes from a shared
 * static snapshot. Error responses become PbError through PbError.parse.
 */
package com.callenia.flomo.net.pb

import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** 文件上传：`multipart/form-data`，文件作一个 part，其余字段作文本 part。 */
class PbFiles(private val pb: PocketBase) {
    /**
     * Reads wait up to 120 seconds, and NO_PROXY sends requests directly, ignoring any system
     * proxy.
     */
    private val http =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .build()

    suspend fun upload(
        collection: String,
        fileField: String,
        filename: String,
        bytes: ByteArray,
        mime: String,
        extraFields: Map<String, String>,
    ): JsonObject =
        withContext(Dispatchers.IO) {
            val bodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            // Text parts are added before the file part, in the map's iteration order.
            extraFields.forEach { (k, v) -> bodyBuilder.addFormDataPart(k, v) }
            bodyBuilder.addFormDataPart(
                fileField,
                filename,
                bytes.toRequestBody(mime.toMediaType()),
            )
            val req =
                Request.Builder()
                    .url("${pb.baseUrl}/api/collections/$collection/records")
                    .apply { pbAuthHeader()?.let { header("Authorization", it) } }
                    .post(bodyBuilder.build())
                    .build()
            http.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) throw PbError.parse(resp.code, text)
                pb.json.parseToJsonElement(text).jsonObject
            }
        }

    /** 读取文件字段的文件名：对象形态取 `filename`，否则取字段原始值。 */
    fun filenameOf(
        record: JsonObject,
        field: String,
    ): String? {
        // Returns null only when the key is absent. A plain string value is returned as is.
        val v = record[field] ?: return null
        return (v as? JsonObject)?.get("filename")?.jsonPrimitive?.content
            ?: v.jsonPrimitive.content
    }

    companion object {
        // Authorization 头快照，上传时无需 suspend 即可读取。
        @Volatile internal var authHeaderSnapshot: String? = null

        fun setAuthHeaderSnapshot(token: String?) { authHeaderSnapshot = token }
    }

    fun pbAuthHeader(): String? = authHeaderSnapshot
}
