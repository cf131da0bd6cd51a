/*
 * The knowledge base over the user's memos: index state, incremental and full indexing, hybrid
 * search, and the helpers the pieces share. indexMissing (KbRepositoryIndexMissing2.kt), search
 * (KbSearch.kt) and the cloud /embeddings call (KbEmbedBatch.kt) live in their own files; the
 * lexical channel is a sparse term vector (latin words, CJK single chars and bigrams) compared by
 * cosine; the vector channel stores little-endian float32 bytes.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.kb.OnnxEmbedder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.flow.first
import okhttp3.OkHttpClient
import org.json.JSONObject

/** 知识库：词法 + 向量混合检索。 */
object KbRepository {

    /** 云端 embeddings 请求的维度（见 kbEmbedBatch）。 */
    const val CLOUD_DIM = 1024

    @JvmField
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * score is a Float similarity, and cloudKey is carried so a hit can be matched to its memo's
     * sync identity.
     */
    data class Hit(val memoId: Long, val cloudKey: String, val title: String, val snippet: String, val score: Float)

    data class IndexStats(
        val total: Int, val existing: Int, val embedded: Int, val unavailable: Int, val failed: Int,
        val dimMismatch: Int = 0,
    )

    data class Status(val total: Int, val lexical: Int, val vector: Int)

    /**
     * total counts the memos in the first emission of getAllFlow. lexical and vector count the
     * rows in the two index tables.
     */
    suspend fun status(ctx: Context): Status {
        val db = FlomoDatabase.get(ctx)
        return Status(db.memoDao().getAllFlow().first().size, db.kbLexicalDao().count(), db.kbVectorDao().count())
    }

    suspend fun indexMissing(ctx: Context): IndexStats = indexMissing2(ctx)

    suspend fun search(ctx: Context, query: String, topK: Int): List<Hit> = kbSearch(ctx, query, topK)

    /** 清空两张索引表后全量重建；dimMismatch = 重建后维度与当前嵌入器不符的向量数。 */
    suspend fun reindexAll(ctx: Context): IndexStats {
        // Both index tables are cleared before indexing, so indexMissing2 finds every memo missing
        // and rebuilds all of them.
        val db = FlomoDatabase.get(ctx)
        db.kbVectorDao().clear()
        db.kbLexicalDao().clear()
        val s = indexMissing2(ctx)
        // The dimension is read after the rebuild. Vectors stored at any other width would score 0
        // in cosine, which returns 0 on a size mismatch.
        val dim = embedDim(ctx)
        return s.copy(dimMismatch = db.kbVectorDao().all().count { it.dim != dim })
    }

    /** 当前嵌入器的维度：端侧模型取模型输出维度，否则为云端请求的维度。 */
    fun embedDim(ctx: Context): Int =
        if (OnnxEmbedder.isModelReady(ctx)) OnnxEmbedder.dim(ctx) else CLOUD_DIM

    /** 云端嵌入：走 Agent 配置的 OpenAI 兼容 /embeddings。 */
    suspend fun embed(ctx: Context, texts: List<String>): List<FloatArray> {
        // The embeddings request goes to the base URL and API key configured for the agent.
        val cfg = AgentConfig.attach(ctx)
        return kbEmbedBatch(texts, cfg.baseUrl, cfg.apiKey)
    }

    // ---- 词法通道 ----

    fun indexText(title: String, body: String): String = "$title\n$body".trim()

    /** 64 位 FNV-1a，内容不变则哈希不变。 */
    fun contentHash(text: String): Long {
        // FNV-1a uses the 64-bit offset basis, written as a signed Long, and the prime
        // 0x100000001b3. The multiplication wraps modulo 2^64. Masking each byte with 0xff keeps
        // negative bytes from sign-extending.
        var h = -0x340d631b7bdddcdbL
        for (b in text.toByteArray(Charsets.UTF_8)) { h = h xor (b.toLong() and 0xff); h *= 0x100000001b3L }
        return h
    }

    /**
     * The ranges cover CJK Extension A, the Unified Ideographs and the Compatibility Ideographs.
     * Kana and Hangul fall outside them, so those characters are collected as letter words
     * instead.
     */
    private fun isCjk(c: Char) = c.code in 0x3400..0x9FFF || c.code in 0xF900..0xFAFF

    /** 词项频次：拉丁/数字词小写整词，CJK 单字 + 相邻二字。 */
    fun lexicalTerms(text: String): Map<String, Float> {
        // Example: "AI笔记 v2" is lowercased to "ai笔记 v2". "ai" is flushed when 笔 arrives. 笔 adds
        // "笔". 记 adds "记" and the bigram "笔记". The space flushes nothing. "v2" is flushed at the
        // end. The result is {ai, 笔, 记, 笔记, v2}, each with count 1.
        val out = HashMap<String, Float>()
        fun add(t: String) { out[t] = (out[t] ?: 0f) + 1f }
        val word = StringBuilder()
        var prevCjk: Char? = null
        for (c in text.lowercase()) {
            if (isCjk(c)) {
                if (word.isNotEmpty()) { add(word.toString()); word.clear() }
                add(c.toString())
                prevCjk?.let { add("$it$c") }
                prevCjk = c
            } else {
                // Clearing the previous CJK character keeps a bigram from spanning a space or a
                // Latin character.
                prevCjk = null
                if (c.isLetterOrDigit()) word.append(c)
                else if (word.isNotEmpty()) { add(word.toString()); word.clear() }
            }
        }
        // Without this final flush, a word that ends the text would be dropped.
        if (word.isNotEmpty()) add(word.toString())
        return out
    }

    /**
     * The cast selects JSONObject's Map constructor. Float counts are written as JSON numbers.
     */
    fun serializeTerms(terms: Map<String, Float>): String = JSONObject(terms as Map<*, *>).toString()

    fun parseTerms(s: String): Map<String, Float> {
        // Malformed text yields an empty map. A value that is not numeric becomes 0.
        val o = runCatching { JSONObject(s) }.getOrNull() ?: return emptyMap()
        return o.keys().asSequence().associateWith { o.optDouble(it, 0.0).toFloat() }
    }

    fun sparseCosine(a: Map<String, Float>, b: Map<String, Float>): Float {
        // An empty side scores 0 rather than dividing by a zero norm.
        if (a.isEmpty() || b.isEmpty()) return 0f
        var dot = 0f
        for ((k, v) in a) b[k]?.let { dot += v * it }
        // If the two maps share no terms, the result is 0 without computing any norms. For
        // {a:1,b:1} and {a:1}, dot is 1 and the norms are √2 and 1, so the score is about 0.707.
        if (dot == 0f) return 0f
        val na = sqrt(a.values.sumOf { (it * it).toDouble() }).toFloat()
        val nb = sqrt(b.values.sumOf { (it * it).toDouble() }).toFloat()
        return dot / (na * nb)
    }

    // ---- 向量通道 ----

    fun encodeVec(v: FloatArray): ByteArray {
        // Each float takes 4 little-endian bytes, so a 1024-dimension vector is 4096 bytes.
        val bb = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (f in v) bb.putFloat(f)
        return bb.array()
    }

    fun decodeVec(b: ByteArray): FloatArray {
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // The length is size/4, rounded down, so trailing bytes beyond a multiple of 4 are
        // ignored.
        return FloatArray(b.size / 4) { bb.getFloat() }
    }

    fun cosine(a: FloatArray, b: FloatArray): Float {
        // Vectors of different lengths, such as an on-device vector against a CLOUD_DIM vector,
        // always score 0.
        if (a.size != b.size) return 0f
        var dot = 0.0; var na = 0.0; var nb = 0.0
        // Each product is computed in Float and then added to a Double total. A zero vector on
        // either side returns 0.
        for (i in a.indices) { dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i] }
        return if (na == 0.0 || nb == 0.0) 0f else (dot / (sqrt(na) * sqrt(nb))).toFloat()
    }
}
