/*
 * The LAN capability server as QrScreen runs it: MemoCapabilities over the app's MemoRepo, the
 * NanoHTTPD server on loopback :8765, /ping and /manifest open, /rpc only with the pairing token
 * (memo.create lands in the repo), the pairing payload and token rotation, the OAuth callback, the JSON-RPC
 * error forms of the registry and the app.* meta tools.
 */
package com.callenia.flomo.capability

import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.net.pb.OAuthCallbackHandler
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapabilityServerTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before fun fresh() {
        for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
            c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
    }

    @After fun stop() = CapabilityServer.stop()

    private fun call(path: String, body: String? = null, token: String? = null): Pair<Int, JSONObject> {
        val c = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // a refused /rpc leaves its body unread, so each call takes its own connection
        c.setRequestProperty("Connection", "close")
        if (body != null) { c.doOutput = true; c.requestMethod = "POST"; c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        val text = (if (code < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return code to JSONObject(text)
    }

    private fun rpc(method: String, params: JSONObject = JSONObject()) =
        JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", method).put("params", params).toString()

    @Test fun pingManifestAndRpcWithPairingToken() = runBlocking {
        val repo = MemoRepo.get(ctx)
        MemoCapabilities.registerAll(repo)
        CapabilityServer.start(ctx)
        assertTrue(CapabilityServer.isRunning())

        val ping = call("/ping").second
        assertTrue(ping.getJSONArray("methods").toString().contains("memo.create"))
        assertTrue(call("/manifest").second.toString().contains("\"name\":\"memo.search\""))

        val create = rpc("memo.create", JSONObject().put("text", "LAN 来的卡片\n正文 #局域网"))
        val (noTok, err) = call("/rpc", create)
        assertEquals(401, noTok)
        assertEquals(-32001, err.getJSONObject("error").getInt("code"))
        assertEquals(401, call("/rpc", create, "wrong-token").first)

        val token = CapabilityServer.pairingToken(ctx)
        val (ok, res) = call("/rpc", create, token)
        assertEquals(200, ok)
        assertEquals(7, res.getInt("id"))
        assertTrue(res.getJSONObject("result").getBoolean("ok"))
        // MemoRepo.add writes on its own scope: wait for the row
        val m = withTimeout(5000) { var f = repo.allOnce().find { it.title == "LAN 来的卡片" }; while (f == null) { delay(50); f = repo.allOnce().find { it.title == "LAN 来的卡片" } }; f }
        assertEquals(listOf("局域网"), m.tags)

        // handler errors and unknown methods come back as JSON-RPC errors
        assertEquals(-32602, call("/rpc", rpc("memo.create"), token).second.getJSONObject("error").getInt("code"))
        assertEquals(-32601, call("/rpc", rpc("no.such"), token).second.getJSONObject("error").getInt("code"))
        assertEquals(404, call("/nothing").first)
    }

    @Test fun pairingPayloadCarriesTokenAndPortAndRotates() {
        val p = CapabilityServer.pairingPayload(ctx)
        assertEquals(8765, p.getInt("port"))
        assertEquals("com.callenia.flomo", p.getString("appId"))
        val t = CapabilityServer.pairingToken(ctx)
        assertEquals(t, p.getString("token"))
        assertEquals(32, t.length)
        CapabilityServer.start(ctx)
        // a reset while the server runs: the new token works at once and the old one is refused
        val t2 = CapabilityServer.rotateToken(ctx)
        assertNotEquals(t, t2)
        assertEquals(t2, CapabilityServer.pairingPayload(ctx).getString("token"))
        assertEquals(200, call("/rpc", rpc("capability.list"), t2).first)
        assertEquals(401, call("/rpc", rpc("capability.list"), t).first)
        // the OAuth redirect lands on the same server and reaches the waiting callback
        var got = ""
        OAuthCallbackHandler.pending = { code, state, error -> got = "$code|$state|$error" }
        val page = URL("http://127.0.0.1:8765/oauth/callback?code=c1&state=s1").readText()
        assertTrue(page.contains("已收到授权"))
        assertEquals("c1|s1|", got)
        CapabilityServer.stop()
        assertFalse(CapabilityServer.isRunning())
    }

    @Test fun metaToolsRouteByPathThemeArgsAndUsage() = runBlocking {
        MetaTools.registerAll(ctx)
        val usage = JSONObject(CapabilityRegistry.dispatch(rpc("app.action"))).getJSONObject("result")
        assertTrue(usage.getJSONArray("routes").toString().contains("app.action.theme.set"))
        val set = JSONObject(CapabilityRegistry.dispatch(rpc("app.action",
            JSONObject().put("path", "app.action.theme.set").put("args", JSONObject().put("mode", "dark")))))
        assertTrue(set.getJSONObject("result").getBoolean("ok"))
        assertEquals(2, com.callenia.flomo.ui.theme.UiPrefs.darkMode)
        val bad = JSONObject(CapabilityRegistry.dispatch(rpc("app.io", JSONObject().put("path", "app.io.nope"))))
        assertTrue(bad.getJSONObject("result").getString("error").startsWith("unknown path"))
    }
}
