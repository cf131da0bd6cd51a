/*
 * Brings the knowledge-base index up to date for every memo whose stored vector row is missing,
 * has a different content hash, or does not have the current embedder's dimension. Memos are handled in batches of
 * eight: each memo's lexical terms are always written first, then the batch is embedded with ONNX
 * when that model is ready and with `embed` otherwise. If a batch's embedding throws, only that
 * batch is counted as unavailable, and the loop moves on. Vector rows for memo ids that no longer
 * exist are deleted at the end.
 */
package com.callenia.flomo.data

import android.content.Context
import android.util.Log
import com.callenia.flomo.agent.kb.OnnxEmbedder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

/**
 * 为「尚未索引、内容已变更或向量维度不符」的笔记写入词项索引与向量，并清理已删除笔记的向量。
 */
internal suspend fun KbRepository.indexMissing2(
    context: Context,
): KbRepository.IndexStats {
    val dao = FlomoDatabase.get(context).kbVectorDao()
    val memos = FlomoDatabase.get(context).memoDao().getAllFlow().first()
    val existing = dao.all().associateBy { it.memoId }
    // This is checked once before the loop, so every batch uses the same embedder.
    val onnxReady = OnnxEmbedder.isModelReady(context)
    val dim = embedDim(context)
    // 找出缺失、哈希不一致或维度不符的
    val stale = memos.filter { m ->
        val e = existing[m.id]
        // The hash is recomputed from the current title and body, so an edit to either one makes
        // the memo stale.
        e == null || e.contentHash != contentHash(indexText(m.title, m.body)) || e.dim != dim
    }
    var embedCount = 0
    var unavailable = 0
    var failed = 0
    val lex = FlomoDatabase.get(context).kbLexicalDao()
    val now = System.currentTimeMillis()
    // 分批处理，每批 8 条
    val batchSize = 8
    // For example, 20 stale memos become batches of 8, 8 and 4.
    val batch = stale.chunked(batchSize)
    for (chunk in batch) {
        // 词项倒排索引：每条必写，与向量写入解耦，向量模型不可用时仍可词法检索
        for (m in chunk) {
            val terms = serializeTerms(lexicalTerms(indexText(m.title, m.body)))
            lex.upsert(
                KbLexicalEntity(
                    memoId = m.id,
                    cloudKey = m.cloudKey,
                    terms = terms,
                    contentHash = contentHash(indexText(m.title, m.body)),
                    updatedAt = now,
                ),
            )
        }
        try {
            val vecs = chunk.map { m -> indexText(m.title, m.body) }.let { texts ->
                if (onnxReady) {
                    OnnxEmbedder.embed(context, texts)
                } else {
                    embed(context, texts)
                }
            }
            for (i in chunk.indices) {
                val m = chunk[i]
                // Vectors are matched to memos by position, which assumes one result per input
                // text in the same order.
                val v = vecs[i]
                // An empty vector is not stored, so the memo stays stale and is tried again on the
                // next run.
                if (v.isEmpty()) { failed++; continue }
                dao.upsert(
                    KbVectorEntity(
                        memoId = m.id,
                        cloudKey = m.cloudKey,
                        dim = v.size,
                        vec = encodeVec(v),
                        contentHash = contentHash(indexText(m.title, m.body)),
                        embeddedAt = now,
                    ),
                )
                embedCount++
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // 向量通道不可用，词法通道已由上方 upsert 写入
            unavailable += chunk.size
            Log.i("kb", "vector channel unavailable (lexical-only mode): ${e.message?.take(80)}")
        }
    }
    // 清理已删除笔记的向量
    val liveIds = memos.map { it.id }.toSet()
    val orphan = existing.keys.filter { it !in liveIds }
    if (orphan.isNotEmpty()) dao.deleteByMemoIds(orphan)
    // The second count is the number of vector rows that existed before this run, including
    // orphans.
    return KbRepository.IndexStats(memos.size, existing.size, embedCount, unavailable, failed)
}
