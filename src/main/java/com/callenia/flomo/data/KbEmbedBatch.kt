/*
 * Sends a batch of texts to the `/embeddings` endpoint under `base` in one POST on the IO
 * dispatcher and returns one float vector per text. The request asks for model "embedding-3" with
 * 1024 dimensions. A non-success status, a missing `data` array or a wrong vector count all throw
 * instead of returning a partial list.
 */
package com.callenia.flomo.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun kbEmbedBatch(texts: List<String>, base: String, apiKey: String): List<FloatArray> =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("model", "embedding-3")
            .put("input", JSONArray(texts)).put("dimensions", 1024)
        // Trimming trailing slashes keeps a base that ends in "/" from producing a double slash
        // before "embeddings".
        val req = Request.Builder().url("${base.trimEnd('/')}/embeddings")
            .header("Authorization", "Bearer $apiKey")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        KbRepository.http.newCall(req).execute().use { r ->
            val js = r.body?.string().orEmpty()
            // The body is read before the status check so the error message can carry its first
            // 160 characters.
            if (!r.isSuccessful) throw IllegalArgumentException("HTTP ${r.code}: ${js.take(160)}")
            val data = JSONObject(js).optJSONArray("data")
                ?: error("embeddings 响应无 data")
            // Entries without an "embedding" array are skipped; the count check below catches them.
            val out = mutableListOf<FloatArray>()
            for (i in 0 until data.length()) {
                val emb = data.optJSONObject(i)?.optJSONArray("embedding")
                // Output order follows the response array, and no index field is read; a missing
                // number becomes NaN through optDouble.
                emb?.let { out.add(FloatArray(it.length()) { k -> it.optDouble(k).toFloat() }) }
            }
            // An empty `texts` list with an empty `data` array passes this check and returns an
            // empty list.
            if (out.size != texts.size) throw IllegalArgumentException("嵌入条数不匹配 ${out.size} vs ${texts.size}")
            out
        }
    }
