/*
 * Provider profiles against the stand-in model server: add, test, activate (the agent config then
 * uses the profile), fetch the online model list, and the failures a bad address gives.
 */
package com.callenia.flomo.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.provider.ModelCatalog
import com.callenia.flomo.data.ProviderConfig
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderConfigTest {
    companion object {
        val stub by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = stub.close()
    }
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun addTestActivateAndFetchModels() = runBlocking {
        // The profile points the Anthropic kind at the stub's base address with no /v1.
        val p = ProviderConfig.ProviderProfile(name = "本机", kind = "anthropic", baseUrl = stub.base, apiKey = "k1", model = "stub-chat")
        ProviderConfig.upsertProfile(ctx, p)
        // Upserting alone does not make a profile active.
        assertNull(ProviderConfig.activeProfile(ctx))
        val t = ProviderConfig.testConnection(p)
        // The detail must contain "hi", which comes from the stub's reply.
        assertTrue(t.detail, t.ok && t.detail.contains("hi"))
        ProviderConfig.recordTest(ctx, p.id, t.ok, t.latencyMs)
        assertTrue(ProviderConfig.lastTests(ctx)[p.id]!!.ok)
        ProviderConfig.applyActive(ctx, p.id)
        assertEquals(p.id, ProviderConfig.activeProfile(ctx)!!.id)
        // Once applied, the agent config takes provider, address and key from the profile.
        val cfg = AgentConfig.attach(ctx)
        assertEquals(listOf("anthropic", stub.base, "k1"), listOf(cfg.provider, cfg.baseUrl, cfg.apiKey))
        ProviderConfig.setEnabled(ctx, p.id, false)
        // A disabled profile no longer counts as active.
        assertNull(ProviderConfig.activeProfile(ctx))

        val oa = p.copy(id = "oa", kind = "openai", baseUrl = "${stub.base}/v1")
        // The model list is the one the stub serves for the OpenAI-style /v1 address.
        assertEquals(listOf("stub-chat", "stub-reasoner", "stub-vision"), ProviderConfig.fetchModels(oa))
        // A blank key makes fetchModels throw, and describeFailure turns that exception into
        // readable text.
        val e = runCatching { ProviderConfig.fetchModels(oa.copy(apiKey = "")) }.exceptionOrNull()!!
        assertTrue(ProviderConfig.describeFailure(e).startsWith("API Key 无效"))
    }

    @Test fun catalogFromAssetAndRefreshUrlSetting() = runBlocking {
        val ds = ProviderConfig.ProviderProfile(baseUrl = "https://api.deepseek.com/v1", model = "deepseek-reasoner")
        // A DeepSeek address with deepseek-reasoner is marked as reasoning, and the test expects
        // this from the catalog shipped with the app.
        assertTrue(ProviderConfig.effectiveModel(ctx, ds)!!.reasoning)
        // commit() writes synchronously, so refresh reads the new URL.
        ctx.getSharedPreferences("model_catalog", Context.MODE_PRIVATE).edit().putString("url", "${stub.base}/api.json").commit()
        // Means one provider and three models, the same counts the providers screen shows as "1 家
        // / 3 模型".
        assertEquals(1 to 3, ModelCatalog.refresh(ctx).getOrThrow())
        val vision = ProviderConfig.effectiveModel(ctx, ProviderConfig.ProviderProfile(baseUrl = "${stub.base}/v1", model = "stub-vision"))
        assertTrue(vision!!.vision)
    }

    @Test fun badAddressesFailWithAReason() = runBlocking {
        // Port 1 on loopback refuses the connection.
        val refused = ProviderConfig.testConnection(ProviderConfig.ProviderProfile(baseUrl = "http://127.0.0.1:1/v1", apiKey = "k", model = "m"))
        assertFalse(refused.ok); assertTrue(refused.detail, refused.detail.startsWith("连接被拒绝"))
        val garbage = ProviderConfig.testConnection(ProviderConfig.ProviderProfile(baseUrl = "not a url", apiKey = "k", model = "m"))
        assertFalse(garbage.ok); assertTrue(garbage.detail, garbage.detail.startsWith("地址格式不对"))
        // An ACP profile connects over WebSocket, and port 1 makes that fail too.
        val acp = ProviderConfig.testConnection(ProviderConfig.ProviderProfile(kind = "acp", acpUrl = "ws://127.0.0.1:1/"))
        assertFalse(acp.ok)
    }
}
