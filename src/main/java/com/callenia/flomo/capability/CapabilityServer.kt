/*
 * Runs an embedded NanoHTTPD server on port 8765 that exposes the app's CapabilityRegistry to
 * paired clients and receives OAuth browser redirects. A pairing token is persisted in shared
 * preferences; start captures it once per HttpServer instance. pairingPayload bundles that token
 * with a device id and the first non-loopback IPv4 address for the client. start and stop are
 * synchronized and share the ready and server fields. serve routes CORS preflight, the OAuth
 * callback, ping, manifest, and bearer-guarded /rpc, which reads the body by Content-Length and
 * blocks on dispatch.
 */
package com.callenia.flomo.capability

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import com.callenia.flomo.net.pb.OAuthCallbackHandler
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机端能力服务：标准 JSON-RPC 2.0（HTTP + bearer token）。
 *  -GET  /manifest  → 能力清单
 *  -POST /rpc       → {jsonrpc,method,params,id}
 *  -GET  /ping      → 握手
 */
object CapabilityServer {

    @JvmField var ready: Boolean = false

    @JvmField var server: HttpServer? = null

    /**
     * Returns the stored token, or generates and saves a 32-hex-character dashless UUID when it is
     * missing or blank, so repeated calls return the same value.
     */
    fun pairingToken(c: Context): String {
        val sp = c.getSharedPreferences("flomo_capability", Context.MODE_PRIVATE)
        return sp.getString("pairing_token", null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().replace("-", "").also {
                sp.edit().putString("pairing_token", it).apply()
            }
    }

    /**
     * Overwrites the stored token unconditionally and hands it to a running HttpServer, so the old
     * token is refused at once.
     */
    fun rotateToken(c: Context): String {
        val t = UUID.randomUUID().toString().replace("-", "")
        c.getSharedPreferences("flomo_capability", Context.MODE_PRIVATE)
            .edit().putString("pairing_token", t).apply()
        server?.token = t
        return t
    }

    /** 对码协议 payload v1 */
    @SuppressLint("HardwareIds")
    fun pairingPayload(c: Context): JSONObject = JSONObject()
        .put("v", 1)
        .put("appId", "com.callenia.flomo")
        .put("deviceId", Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)?.take(12) ?: "unknown")
        .put("token", pairingToken(c))
        .put("ip", localIp() ?: "0.0.0.0")
        .put("port", 8765)

    fun localIp(): String? = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }.getOrNull()

    /**
     * Does nothing while ready is true; a failed start is only logged, leaving ready false via
     * wasStarted(), so a later call builds a fresh server.
     */
    @Synchronized
    fun start(c: Context) {
        if (ready) return
        // 从 SP 读取持久化的配对 Token
        val token = pairingToken(c)
        val s = HttpServer(8765, token)
        // 5 秒 socket 读超时，守护线程
        runCatching { s.start(5000, true) }
            .onFailure { Log.e("cap_server", "start failed: ${it.message}") }
        // 验证是否真正 running
        ready = s.wasStarted()
        server = s
    }

    /**
     * Clearing both fields lets a later start bind the port again.
     */
    @Synchronized
    fun stop() { server?.stop(); server = null; ready = false }

    fun isRunning() = ready

    class HttpServer(port: Int, var token: String) : NanoHTTPD(port) {
        override fun serve(session: IHTTPSession): Response {
            // Absent parameters become empty strings, so the checks below test blankness rather
            // than null.
            fun qp(session: IHTTPSession, key: String): String = session.parameters[key]?.firstOrNull() ?: ""

            val uri = session.uri
            val cors = mapOf(
                "Access-Control-Allow-Origin" to "*",
                "Access-Control-Allow-Headers" to "Authorization, Content-Type",
                "Access-Control-Allow-Methods" to "GET, POST, OPTIONS"
            )
            // Preflight requests get an empty 200 with CORS headers before any routing or token
            // check.
            if (session.method == Method.OPTIONS) return applyHeaders(newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, ""), cors)

            // OAuth 授权回调
            if (uri == "/oauth/callback" && session.method == Method.GET) {
                val code = qp(session, "code")
                val state = qp(session, "state")
                // error_description is preferred over error, and any non-blank value selects the
                // failure page, with the text HTML-encoded before it is inserted.
                val err = qp(session, "error_description").ifBlank { qp(session, "error") }
                OAuthCallbackHandler.deliver(code, state, err)
                val msg = when {
                    err.isNotBlank() -> "<html><body style='font-family:sans-serif;text-align:center;padding-top:20%'>❌ 授权失败：${TextUtils.htmlEncode(err)}<div><a href='flomo://oauth-failed'>返回 App</a></div></body></html>"
                    else -> "<html><body style='font-family:sans-serif;text-align:center;padding-top:20%'>✅ 已收到授权，请返回 flomo App<div style='color:#888;font-size:13px'>此页面可关闭</div></body></html>"
                }
                // Unlike the other routes, this reply carries no CORS headers.
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", msg)
            }

            return when {
                // ping and manifest require no token and answer any HTTP method.
                uri == "/ping" -> json(JSONObject().put("app", "com.callenia.flomo").put("proto", "jsonrpc/2.0 over http").put("methods", JSONArray(CapabilityRegistry.all().map { it.name })), cors)
                uri == "/manifest" -> json(CapabilityRegistry.manifest(), cors)
                uri == "/rpc" && session.method == Method.POST -> {
                    val auth = session.headers["authorization"] ?: ""
                    // NanoHTTPD stores header names lowercased; the whole "Bearer <token>" string
                    // is compared ignoring case, and a mismatch returns JSON-RPC error -32001 with
                    // a null id and HTTP 401.
                    if (!auth.equals("Bearer $token", true))
                        return json(JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
                            .put("error", JSONObject().put("code", -32001).put("message", "unauthorized：请扫配对二维码获取 token")),
                            cors, Response.Status.UNAUTHORIZED)
                    // A missing or non-numeric Content-Length gives 0, so dispatch receives an
                    // empty string.
                    val cl = session.headers["content-length"]?.toIntOrNull() ?: 0
                    var body = ""
                    if (cl > 0) {
                        val out = ByteArrayOutputStream(); val buf = ByteArray(8192); var r = 0
                        // Never reads past cl. For example, cl=10000 reads 8192 bytes and then
                        // 1808, and end of stream stops the loop early with a shorter body.
                        while (r < cl) { val n = session.inputStream.read(buf, 0, minOf(buf.size, cl - r)); if (n < 0) break; out.write(buf, 0, n); r += n }
                        body = String(out.toByteArray(), Charsets.UTF_8)
                    }
                    // runBlocking holds the request thread until dispatch returns; its result must
                    // be a JSON object string for JSONObject to parse.
                    val result = runBlocking { CapabilityRegistry.dispatch(body) }
                    json(JSONObject(result), cors)
                }
                else -> applyHeaders(newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"error\":\"not found\"}"), cors)
            }
        }

        fun json(obj: JSONObject, headers: Map<String, String> = emptyMap(), status: Response.Status = Response.Status.OK): Response =
            applyHeaders(newFixedLengthResponse(status, "application/json", obj.toString()), headers)

        /**
         * Mutates and returns the same response, so it can wrap newFixedLengthResponse inline.
         */
        fun applyHeaders(response: Response, h: Map<String, String>): Response { h.forEach { (k, v) -> response.addHeader(k, v) }; return response }
    }
}
