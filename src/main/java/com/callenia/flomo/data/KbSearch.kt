/*
 * Ranks memos against a query by running lexical and, when stored vectors exist, embedding scoring
 * over every index row. Both scores are gated by per-kind thresholds and the larger is kept.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.kb.OnnxEmbedder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Knowledge-base hybrid retrieval.
 *
 *  - Search: local lexical terms + query embedding cosine (local ONNX model when
 *    ready, else the cloud embedder), gated and combined by max (vector score
 *    slightly discounted vs lexical), deduplicated by memo, top-K.
 *  - Vector scoring is best-effort: any embedding failure falls back to lexical only.
 */
suspend fun kbSearch(ctx: Context, query: String, topK: Int): List<KbRepository.Hit> =
    withContext(Dispatchers.IO) {
        // Indexing runs first so that newly added memos already have lexical and vector rows when
        // the tables are read below.
        KbRepository.indexMissing(ctx)
        val db = FlomoDatabase.get(ctx)
        val memos = db.memoDao().getAllFlow().first()
        // Index rows whose memo no longer exists find nothing here and are dropped at the lookup
        // below.
        val byId = memos.associateBy { it.id }

        val qTerms = KbRepository.lexicalTerms(query)
        val lex = db.kbLexicalDao().all().associate {
            it.memoId to KbRepository.sparseCosine(qTerms, KbRepository.parseTerms(it.terms))
        }

        val vecs = db.kbVectorDao().all()
        // Stored vectors whose dimension differs from the query vector's size are skipped rather
        // than compared.
        val vec = if (vecs.isEmpty()) emptyMap() else runCatching {
            val q = if (OnnxEmbedder.isModelReady(ctx)) OnnxEmbedder.embed(ctx, listOf(query)).first()
                    else KbRepository.embed(ctx, listOf(query)).first()
            vecs.mapNotNull { e ->
                if (e.dim != q.size) null
                else e.memoId to KbRepository.cosine(q, KbRepository.decodeVec(e.vec)) * 0.92f
            }.toMap()
        }.getOrDefault(emptyMap())

        // Every lexical row contributes its id even with a zero score; filtering happens per id
        // below.
        val won = (lex.keys + vec.keys).distinct()
        if (won.isEmpty()) return@withContext emptyList()
        won.mapNotNull { id ->
            val m = byId[id] ?: return@mapNotNull null
            // The vector gate applies after the 0.92 discount, so the raw cosine must reach about
            // 0.272. For example, lexical 0.10 and raw cosine 0.30 give max(0.10, 0.276) = 0.276,
            // while lexical 0.05 and raw cosine 0.20 give 0 and the memo is dropped.
            val s = maxOf(lex[id]?.takeIf { it >= 0.08f } ?: 0f, vec[id]?.takeIf { it >= 0.25f } ?: 0f)
            if (s <= 0f) null
            else KbRepository.Hit(id, m.cloudKey, m.title.ifBlank { m.body.take(20) }, m.body.take(120), s)
        }.sortedByDescending { it.score }.take(topK)
    }
