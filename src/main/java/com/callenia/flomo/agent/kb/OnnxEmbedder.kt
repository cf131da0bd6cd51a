/*
 * Computes text vectors on the device with a quantized ONNX model and a plain Kotlin WordPiece
 * tokenizer. ensureModel fetches the model and vocabulary once from the platform's
 * agent_cloud_files collection into filesDir/kb/model. loadSession, dim and embed read those files
 * directly, so ensureModel must have succeeded first. Each text goes through basicTokens, then
 * wordPiece per word, then encode (ids framed by the CLS and SEP ids), then a single-row
 * inference. The first output position is L2-normalized, and the session and vocabulary are built
 * once and shared through the volatile session field.
 */
package com.callenia.flomo.agent.kb

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import android.content.Context
import com.callenia.flomo.net.pb.AccountCenter
import java.io.File
import java.io.FileOutputStream
import java.net.Proxy
import java.nio.LongBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 端侧向量化：量化 ONNX 模型经 ONNX Runtime + 纯 Kotlin 的 BERT WordPiece 分词，本地算向量。
 *
 * 模型文件与词表来自平台 agent_cloud_files，第一次需要时拉取并缓存到 filesDir/kb/model/，之后离线可用。
 * 分词做成 BERT 标准子集（小写 + CJK 单字切分 + 词内最大正向切分匹配）。
 */
object OnnxEmbedder {

    private const val PB = "http://203.0.113.10:8091"

    @JvmField
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    fun modelDir(ctx: Context): File = File(ctx.filesDir, "kb/model").apply { mkdirs() }
    fun modelFile(ctx: Context) = File(modelDir(ctx), "model_quantized.onnx")
    fun vocabFile(ctx: Context) = File(modelDir(ctx), "vocab.txt")
    /**
     * The model must exceed 1,000,000 bytes, so an empty or truncated download counts as missing,
     * while the vocabulary only has to exist.
     */
    fun isModelReady(ctx: Context) =
        modelFile(ctx).exists() && modelFile(ctx).length() > 1_000_000 && vocabFile(ctx).exists()

    /** 平台地址：偏好 flomo_kb / pb_base，未设时为默认平台。 */
    fun pbBase(ctx: Context): String =
        ctx.getSharedPreferences("flomo_kb", Context.MODE_PRIVATE).getString("pb_base", null)?.takeIf { it.isNotBlank() } ?: PB

    /** 确保模型 + 词表在本地，否则从平台 agent_cloud_files 拉取。失败返回 false。 */
    suspend fun ensureModel(context: Context): Boolean = withContext(Dispatchers.IO) {
        if (isModelReady(context)) return@withContext true
        // Any exception from authentication, the record query or a download becomes false through
        // getOrDefault.
        runCatching {
            val pb = pbBase(context)
            val tok = pbAuth(pb)
            // A blank token ends the attempt before any request is sent.
            if (tok.isBlank()) return@runCatching false
            // The model is fetched before the vocabulary, and each fetch is skipped when its file
            // already meets its minimum size, so a rerun only downloads what is still missing.
            fetchByUsage(context, pb, tok, "model_quantized.onnx", modelFile(context), minBytes = 1_000_000L)
            fetchByUsage(context, pb, tok, "vocab.txt", vocabFile(context), minBytes = 1_000L)
            // The result re-checks the files on disk rather than trusting that both fetches wrote
            // them.
            isModelReady(context)
        }.getOrDefault(false)
    }

    /**
     * A null token becomes an empty string, which ensureModel treats as failure.
     */
    fun pbAuth(base: String): String =
        AccountCenter.run { superuserToken(base) } ?: ""

    /** 按 key 在 agent_cloud_files 取最新记录的文件下载到 dest。 */
    fun fetchByUsage(context: Context, base: String, tok: String, key: String, dest: File, minBytes: Long) {
        // An existing file of at least minBytes is kept, for example a 5,000-byte vocabulary
        // against a minimum of 1,000.
        if (dest.exists() && dest.length() >= minBytes) return
        // Asks for the single newest record with this key, sorted by ts descending, one per page.
        val q = "$base/api/collections/agent_cloud_files/records" +
            "?filter=(key='$key')&sort=-ts&perPage=1"
        val rec = http.newCall(Request.Builder().url(q).header("Authorization", tok).build())
            .execute().use { r ->
                if (!r.isSuccessful) throw IllegalArgumentException("record query failed ${r.code}")
                // A missing body parses as an empty object, which then fails as record not found.
                r.body?.string() ?: "{}"
            }
        val items = JSONObject(rec).optJSONArray("items")
        if (items == null || items.length() <= 0) throw IllegalArgumentException("record not found: $key")
        val item = items.optJSONObject(0)!!
        // The f field may be a plain filename or an object carrying filename; any other shape
        // yields a blank name and an error.
        val fn = when (val f = item.opt("f")) {
            is String -> f; is JSONObject -> f.optString("filename"); else -> ""
        }
        if (fn.isBlank()) throw IllegalArgumentException("record has no file: $key")
        val url = "$base/api/files/agent_cloud_files/${item.optString("id")}/$fn"
        dest.parentFile?.mkdirs()
        http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalArgumentException("model download failed ${r.code}")
            // The body is written to a .part file and then renamed, so dest never holds a
            // half-written file; if the rename fails, the temporary file is deleted.
            val tmp = File(dest.path + ".part")
            FileOutputStream(tmp).use { out -> r.body?.byteStream()?.copyTo(out) }
            if (!tmp.renameTo(dest)) { tmp.delete(); throw IllegalArgumentException("model save failed: $key") }
        }
    }

    // ---- 纯 Kotlin BERT WordPiece ---------------------------------------------------------

    /** 基础分词：小写、按空白与标点切、CJK 单字独立。 */
    fun basicTokens(text: String): List<String> {
        val out = mutableListOf<String>()
        val sb = StringBuilder()
        fun flush() { if (sb.isNotEmpty()) { out.add(sb.toString()); sb.clear() } }
        for (ch in text.lowercase()) {
            when {
                ch.isWhitespace() -> flush()
                // Each character in 0x4E00..0x9FFF becomes its own token, so "Hi你好!" gives hi, 你,
                // 好.
                ch.code in 0x4E00..0x9FFF -> { flush(); out.add(ch.toString()) }
                // Letters and digits build up a word, and anything else ends the current one.
                Character.isLetterOrDigit(ch) -> sb.append(ch)
                else -> flush() // 标点视作分隔
            }
        }
        flush()
        return out
    }

    /** 词内最大正向切分匹配，回退 [UNK]。 */
    fun wordPiece(word: String, vocab: Map<String, Int>, maxInputChars: Int): List<String> {
        if (word.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        var start = 0
        while (start < word.length) {
            var end = word.length
            var cur: String? = null
            // Greedy longest match: the whole remainder is tried first, then end shrinks by one;
            // pieces after the first carry the ## prefix, so "playing" with play and ##ing in the
            // vocabulary gives play, ##ing.
            while (start < end) {
                val sub = (if (start == 0) "" else "##") + word.substring(start, end)
                if (vocab.containsKey(sub)) { cur = sub; break }
                end--
            }
            // Pieces already matched stay and [UNK] is appended before returning.
            if (cur == null) { out.add("[UNK]"); return out }
            out.add(cur)
            start = end
            // Caps the number of pieces produced for one word.
            if (out.size >= maxInputChars) break
        }
        return out
    }

    fun encode(text: String, vocab: Map<String, Int>, cls: Int, sep: Int, unk: Int): IntArray {
        val ids = ArrayList<Int>(MAX_SEQ_LEN)
        ids.add(cls)
        for (w in basicTokens(text)) {
            // ids.size - 1 counts content tokens without CLS, so content stops at 510 and the
            // sequence, with SEP, stays within 512.
            if (ids.size - 1 >= MAX_CONTENT_TOKENS) break
            for (tok in wordPiece(w, vocab, MAX_CONTENT_TOKENS)) {
                if (ids.size - 1 >= MAX_CONTENT_TOKENS) break
                // A piece absent from the vocabulary, including the literal [UNK], maps to the unk
                // id.
                ids.add(vocab[tok] ?: unk)
            }
        }
        ids.add(sep)
        return ids.toIntArray()
    }

    private const val MAX_CONTENT_TOKENS = 510
    private const val MAX_SEQ_LEN = 512

    /** [CLS] 池化 + L2 归一。 */
    fun clsPoolNormalize(hiddenFirst: FloatArray): FloatArray {
        var norm = 0f
        for (v in hiddenFirst) norm += v * v
        norm = sqrt(norm)
        // A zero vector is returned unchanged to avoid dividing by zero; [3, 4] becomes [0.6,
        // 0.8].
        if (norm == 0f) return hiddenFirst
        return FloatArray(hiddenFirst.size) { hiddenFirst[it] / norm }
    }

    /**
     * Volatile, so that the unlocked read in loadSession sees a fully published pair.
     */
    @JvmField
    @Volatile
    var session: Pair<OrtSession, Map<String, Int>>? = null

    fun loadSession(context: Context): Pair<OrtSession, Map<String, Int>> {
        // Double-checked locking: only the first load takes the lock.
        session?.let { return it }
        synchronized(this) {
            session?.let { return it }
            // A token's id is its line index. Blank lines are dropped but still use up an index,
            // and for duplicate lines toMap keeps the later index.
            val vocab = vocabFile(context).readLines()
                .mapIndexed { i, l -> l.trim() to i }
                .filter { it.first.isNotEmpty() }.toMap()
            val env = OrtEnvironment.getEnvironment()
            val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
            val sess = env.createSession(modelFile(context).absolutePath, opts)
            // The cache is set inside the lock, before returning.
            return sess to vocab.also { session = sess to it }
        }
    }

    /** 模型输出的隐藏维度（output 0 的最后一维）。 */
    fun dim(context: Context): Int =
        (loadSession(context).first.outputInfo.values.first().info as TensorInfo).shape.last().toInt()

    /** 本地批量算向量（CPU）。离线可用。 */
    suspend fun embed(context: Context, texts: List<String>): List<FloatArray> =
        withContext(Dispatchers.IO) {
            val (sess, vocab) = loadSession(context)
            // These fixed ids are used only when the vocabulary lacks the special token.
            val cls = vocab["[CLS]"] ?: 101
            val sep = vocab["[SEP]"] ?: 102
            val unk = vocab["[UNK]"] ?: 100
            val env = OrtEnvironment.getEnvironment()
            texts.map { text ->
                val ids = encode(text, vocab, cls, sep, unk)
                // Batch size 1: one inference per text, with the length equal to the id count.
                val shape = longArrayOf(1, ids.size.toLong())
                val inputIds = OnnxTensor.createTensor(env, LongBuffer.wrap(ids.map { it.toLong() }.toLongArray()), shape)
                // The mask is all ones because nothing is padded, and every token type is 0 for a
                // single segment.
                val attn = OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(ids.size) { 1L }), shape)
                val type = OnnxTensor.createTensor(env, LongBuffer.wrap(LongArray(ids.size) { 0L }), shape)
                try {
                    sess.run(mapOf("input_ids" to inputIds, "attention_mask" to attn, "token_type_ids" to type)).use { res ->
                        @Suppress("UNCHECKED_CAST")
                        val hidden = res.get(0).value as Array<Array<FloatArray>> // [1, seq, hidden]
                        // Position 0 holds the vector for the CLS token.
                        clsPoolNormalize(hidden[0][0])
                    }
                } finally {
                    // The input tensors are closed even when run throws.
                    inputIds.close(); attn.close(); type.close()
                }
            }
        }
}
