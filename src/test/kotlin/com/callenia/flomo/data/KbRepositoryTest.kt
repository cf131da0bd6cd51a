/*
 * The knowledge base as the kb.* tools run it: three memos indexed and found by words and by vector (the
 * cloud /embeddings of the model stand-in), status and reindex counts, the on-device ONNX
 * embedder on a tiny model the test writes (kb.upgrade fetching it from the sync stand-in), and an edited memo re-indexed once, not per search.
 */
package com.callenia.flomo.data

import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.LlmStub
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.kb.OnnxEmbedder
import com.callenia.flomo.agent.tools.KbTools
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.net.pb.AccountCenter
import kotlin.math.sqrt
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KbRepositoryTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val db get() = FlomoDatabase.get(ctx)

    @Before fun fresh() {
        FlomoDatabase::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        OnnxEmbedder.session = null
        AgentConfig.cache = null
    }

    @After fun drop() { OnnxEmbedder.session = null; AgentConfig.cache = null }

    private fun memo(title: String, body: String) = MemoEntity(
        title = title, body = body, highlight = null, tags = "", links = 0, images = 0, timeText = "刚刚", createdAt = 1L)

    private val vocab = (listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "hello", "world", "##s", "咖", "啡") + (1..95).map { "w$it" }).joinToString("\n")

    private suspend fun addThree(): List<Long> = listOf(
        memo("咖啡笔记", "手冲咖啡 的 水温 92 度"),
        memo("photosynthesis", "leaves turn sunlight into sugar"),
        memo("周会", "weekly meeting notes and action items"),
    ).map { db.memoDao().insert(it) }

    @Test fun indexSearchByWordsAndVectorStatusReindex() = runBlocking {
        LlmStub().use { stub ->
            AgentConfig.cache = stub.openai()
            val ids = addThree()
            val s = KbRepository.indexMissing(ctx)
            assertEquals(listOf(3, 0, 3, 0, 0), listOf(s.total, s.existing, s.embedded, s.unavailable, s.failed))
            assertEquals(KbRepository.Status(3, 3, 3), KbRepository.status(ctx))
            assertEquals(1024, db.kbVectorDao().all().first().dim)

            // words: the CJK bigram 咖啡 matches only the coffee memo
            val byWords = KbRepository.search(ctx, "咖啡", 5)
            assertEquals(ids[0], byWords.first().memoId)
            // vector only: no whole word in common, the character vectors still point at it
            assertEquals(0f, KbRepository.sparseCosine(KbRepository.lexicalTerms("photosynthetic"),
                KbRepository.lexicalTerms("photosynthesis leaves")))
            assertEquals(ids[1], KbRepository.search(ctx, "photosynthetic", 5).first().memoId)

            val r = KbRepository.reindexAll(ctx)
            assertEquals(listOf(3, 0, 3, 0, 0), listOf(r.total, r.existing, r.embedded, r.failed, r.dimMismatch))

            // the kb.* tools as the agent calls them through its registry
            KbTools.register(ctx)
            assertTrue(ToolRegistry.dispatch("kb.status", "{}").startsWith("memo 总数: 3\n词法索引: 3\n向量索引: 3"))
            assertTrue(ToolRegistry.dispatch("kb.search", "{\"query\":\"手冲咖啡\",\"topK\":1}").startsWith("#${ids[0]} 咖啡笔记（相关度 "))
            assertEquals("重建完成：总数 3，本次嵌入 3，失败 0", ToolRegistry.dispatch("kb.reindex", "{}"))

            // embedder down: lexical rows still written, vectors counted unavailable
            AgentConfig.cache = stub.openai().copy(apiKey = "")
            db.memoDao().insert(memo("新的", "no vector yet"))
            val down = KbRepository.indexMissing(ctx)
            assertEquals(1, down.unavailable)
            assertEquals(KbRepository.Status(4, 4, 3), KbRepository.status(ctx))
        }
    }

    @Test fun onnxEmbedderUnitVectorsAndEditedMemoIndexedOnce() = runBlocking {
        // 8192 x 32 floats: over the 1 MB the app asks of a real model, so isModelReady holds
        OnnxEmbedder.modelFile(ctx).writeBytes(tinyBertOnnx(8192, 32))
        OnnxEmbedder.vocabFile(ctx).writeText(vocab)
        assertTrue(OnnxEmbedder.isModelReady(ctx))
        assertEquals(32, OnnxEmbedder.dim(ctx))
        val v = OnnxEmbedder.embed(ctx, listOf("Hello worlds", "咖啡", "hello"))
        for (x in v) {
            assertEquals(32, x.size)
            assertEquals(1.0, sqrt(x.sumOf { (it * it).toDouble() }), 1e-4)
        }
        assertFalse(v[0].contentEquals(v[1]))

        val ids = addThree()
        assertEquals(3, KbRepository.indexMissing(ctx).embedded)
        assertEquals(32, db.kbVectorDao().all().first().dim)
        // stored vectors of the model's own dimension are not stale: searches embed nothing again
        KbRepository.search(ctx, "hello", 3)
        assertEquals(0, KbRepository.indexMissing(ctx).embedded)
        val m = db.memoDao().getById(ids[2].toInt())!!
        db.memoDao().update(m.copy(body = "moved to friday"))
        assertEquals(1, KbRepository.indexMissing(ctx).embedded)
        KbRepository.search(ctx, "friday", 3)
        assertEquals(0, KbRepository.indexMissing(ctx).embedded)
    }

    @Test fun upgradeFetchesModelFromSyncServerThenReindexes() = runBlocking {
        StubServer().use { pb ->
            // the download address is the flomo_kb setting; the files are agent_cloud_files records
            ctx.getSharedPreferences("flomo_kb", 0).edit().putString("pb_base", pb.base).commit()
            SyncConfig.saveCredentials(ctx, "admin@flomo.test", "admin-pass-1")
            val tok = AccountCenter.superuserToken(pb.base)!!
            for ((key, bytes) in listOf("model_quantized.onnx" to tinyBertOnnx(8192, 32), "vocab.txt" to vocab.toByteArray())) {
                val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("key", key)
                    .addFormDataPart("ts", "1").addFormDataPart("f", key, bytes.toRequestBody()).build()
                OnnxEmbedder.http.newCall(Request.Builder().url("${pb.base}/api/collections/agent_cloud_files/records")
                    .header("Authorization", tok).post(form).build()).execute().use { assertTrue(it.isSuccessful) }
            }
            addThree()
            KbTools.register(ctx)
            assertTrue(ToolRegistry.dispatch("kb.upgrade", "{}").startsWith("升级完成：端侧语义检索已启用（384 维）。总数 3，本次嵌入 3，失败 0"))
            assertTrue(OnnxEmbedder.isModelReady(ctx))
            assertEquals(32, db.kbVectorDao().all().first().dim)
        }
    }
}
