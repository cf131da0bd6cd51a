/*
 * Wraps a PocketBase server's REST API in suspend functions that run blocking OkHttp calls on the
 * IO dispatcher. send adds the language header and an optional auth header, checks the shared
 * PbCircuit before each call and reports each outcome back to it. It turns error statuses into
 * PbError and response bodies into a JsonObject. create goes through send, while health and
 * rawPost call OkHttp directly and never consult or update the circuit.
 */
package com.callenia.flomo.net.pb

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * PocketBase REST 客户端。
 */
class PocketBase(
    val baseUrl: String,
    private val authHeaderProvider: suspend () -> String? = { null },
    val language: String = "zh-CN",
) {
    // NO_PROXY makes every request ignore system proxy settings.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .proxy(java.net.Proxy.NO_PROXY)
        .build()

    private val jsonMediaType = "application/json".toMediaType()
    val circuit = PbCircuit()
    val json = Json { ignoreUnknownKeys = true }

    suspend fun send(method: String, path: String, body: String? = null, auth: String? = null): JsonObject {
        // The check runs before the switch to the IO dispatcher, so a rejected call throws without
        // touching the network.
        if (!circuit.allow()) throw PbError.Rejected("熔断开启中，请求被拒绝（稍后自动恢复）")

        return withContext(Dispatchers.IO) {
            val reqBuilder = Request.Builder()
                .url(baseUrl + path)
                .header("Accept-Language", language)
                .apply {
                    // The provider is called for every request, so a refreshed token is used on
                    // the next call; a token given to this call is used instead.
                    val token = auth ?: authHeaderProvider()
                    if (token != null) header("Authorization", token)
                }
            when (method.uppercase()) {
                "GET" -> reqBuilder.get()
                "PUT" -> reqBuilder.put((body ?: "{}").toRequestBody(jsonMediaType))
                "PATCH" -> reqBuilder.patch((body ?: "{}").toRequestBody(jsonMediaType))
                "DELETE" -> reqBuilder.delete()
                else -> reqBuilder.post((body ?: "{}").toRequestBody(jsonMediaType))
            }

            try {
                http.newCall(reqBuilder.build()).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        // An error status is not counted as a circuit failure unless PbError.parse
                        // returns a PbError.Network.
                        throw PbError.parse(resp.code, text)
                    }
                    circuit.onSuccess()
                    // A blank body gives an empty object. A body that is not a JSON object throws
                    // here, after onSuccess, and the generic catch then records a failure as well.
                    if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text).jsonObject
                }
            } catch (e: PbError) {
                if (e is PbError.Network) circuit.onFailure()
                throw e
            } catch (e: Exception) {
                circuit.onFailure()
                // I/O errors, timeouts and parse errors all become PbError.Network, and the
                // original exception is kept as the cause.
                throw PbError.Network("${e.javaClass.simpleName}: ${e.message}", e)
            }
        }
    }

    suspend fun create(collection: String, body: String): JsonObject =
        send("POST", "/api/collections/$collection/records", body)
    suspend fun health(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val resp = http.newCall(
                Request.Builder().url("$baseUrl/api/health").build()
            ).execute()
            // Both a non-2xx status and any thrown exception yield false.
            resp.use { r -> r.isSuccessful }
        }.getOrDefault(false)
    }

    /** 原始 POST，绕过熔断。返回 (success, body, statusCode) */
    internal suspend fun rawPost(
        path: String,
        body: String,
        auth: String? = null,
    ): Triple<Boolean, String?, Int?> = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(baseUrl + path)
                .header("Accept-Language", language)
                .apply { if (auth != null) header("Authorization", auth) }
                .post(body.toRequestBody(jsonMediaType))
                .build()
            http.newCall(req).execute().use { r ->
                Triple(r.isSuccessful, r.body?.string(), r.code)
            }
        } catch (e: Throwable) {
            // Every failure, including an Error, comes back as (false, message, null) instead of
            // being thrown.
            Triple(false, e.message, null)
        }
    }
}
