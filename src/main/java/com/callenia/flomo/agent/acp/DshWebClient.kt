/*
 * Calls dsh web RPC endpoints for the active ACP endpoint in three network steps: fetch a launch
 * token from the bridge, trade it for a dsh-auth cookie on the web host, then POST a
 * client-request envelope carrying that cookie. auto runs these steps in that order and turns each
 * missing piece into a DshWebException, so rename and compact supply only an endpoint name and
 * args. Both base URLs reuse the host of the active endpoint's url from AgentCoreManager. Every
 * step uses OkHttp's blocking execute, so each call holds the caller's thread until the responses
 * arrive.
 */
package com.callenia.flomo.agent.acp

import android.content.Context
import android.net.Uri
import com.callenia.flomo.agent.core.AgentCoreManager
import java.net.Proxy
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * dsh web /api RPC 客户端：
 * /connect?token=<launchToken>&interactions=none 取 Set-Cookie → POST
 * /api/<endpoint> 带 cookie。
 * launchToken = GET bridge /launchtoken?token=<活跃端点 url 里的 bridge token>。
 * 端点同机 IP 双端口：web 13088 / agent bridge 13089（launchtoken 在 13089）。
 */
object DshWebClient {
    val json = "application/json".toMediaType()
    /**
     * The client is built on first use. NO_PROXY sends requests straight to the endpoint host even
     * when a system proxy is set.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY).build()
    }
    /**
     * This client shares http's pool and timeouts but does not follow redirects, so the Set-Cookie
     * header is read from the /connect response itself and not from a redirect target.
     */
    val noRedirect: OkHttpClient by lazy {
        http.newBuilder().followRedirects(false).build()
    }

    /**
     * Returns null when no endpoint matches the active endpointId, which makes both base URLs and
     * auto fail before any request.
     */
    fun activeEndpointUrl(context: Context): String? {
        val id = AgentCoreManager.active.value.endpointId
        return AgentCoreManager.endpoints.value.firstOrNull { it.id == id }?.url
    }

    /** dsh web 基址（同 IP :13088）。 */
    fun webBase(context: Context): String? {
        val ws = activeEndpointUrl(context) ?: return null
        val host = ws.substringAfter("://").substringBefore(":").substringBefore("/")
        return "http://$host:13088"
    }

    /** agent bridge 基址（同 IP :13089，/launchtoken）。 */
    fun bridgeBase(context: Context): String? {
        val ws = activeEndpointUrl(context) ?: return null
        val host = ws.substringAfter("://").substringBefore(":").substringBefore("/")
        return "http://$host:13089"
    }

    /** 换 cookie：GET web/connect?token=t&interactions=none，取 Set-Cookie dsh-auth-*。 */
    fun exchangeCookie(baseUrl: String, launchToken: String): String? = runCatching {
        // Keeps only the name=value part of the first dsh-auth- cookie. Network errors and a
        // missing cookie both yield null through runCatching.
        noRedirect.newCall(
            Request.Builder()
                .url("$baseUrl/connect?token=$launchToken&interactions=none").build()
        ).execute().use { r ->
            r.headers("Set-Cookie").firstOrNull { it.startsWith("dsh-auth-") }
                ?.substringBefore(";")
        }
    }.getOrNull()

    /** POST web/api/<endpoint> 带 cookie。 */
    fun callRaw(baseUrl: String, cookie: String, endpoint: String, args: JSONObject): JSONObject {
        // A blank cookie fails here with code network, before any request is sent.
        if (cookie.isBlank()) throw DshWebException("network", "dsh web cookie 交换失败")
        val body = JSONObject().apply {
            // Each call gets a fresh random rpcId, and method repeats the endpoint path.
            put("type", "client-request"); put("rpcId", UUID.randomUUID().toString())
            put("method", endpoint); put("payload", JSONObject().put("args", args))
        }.toString()
        http.newCall(
            Request.Builder().url("$baseUrl/api/$endpoint").header("cookie", cookie)
                .post(body.toRequestBody(json)).build()
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not JSON, such as an error page, becomes a transport error quoting
            // the HTTP status and at most 120 characters.
            val env = runCatching { JSONObject(text) }.getOrElse {
                throw DshWebException("transport", "HTTP ${resp.code}: ${text.take(120)}")
            }
            val r = env.optJSONObject("result")
                ?: throw DshWebException("transport", "响应缺 result: ${text.take(120)}")
            // A missing ok counts as false. When error is absent, both fields fall back to
            // unknown; when error is present, a missing field reads as an empty string.
            if (!r.optBoolean("ok")) {
                val e = r.optJSONObject("error")
                throw DshWebException(e?.optString("code") ?: "unknown", e?.optString("message") ?: "unknown error")
            }
            // A successful result without a value object returns an empty JSONObject, never null.
            return r.optJSONObject("value") ?: JSONObject()
        }
    }

    /** 自包含：换 cookie→RPC。 */
    fun auto(context: Context, endpoint: String, args: JSONObject): JSONObject {
        val wb = webBase(context) ?: throw DshWebException("network", "无活跃 ACP 端点")
        val bb = launchToken(context)
            ?: throw DshWebException("network", "桥不可达（launch token 获取失败）")
        // The cookie is exchanged again on every call, because nothing is cached between calls.
        val cookie = exchangeCookie(wb, bb)
            ?: throw DshWebException("network", "cookie 交换失败")
        return callRaw(wb, cookie, endpoint, args)
    }

    /** session/rename。 */
    fun rename(context: Context, sessionId: String, title: String): JSONObject =
        auto(context, "session/rename", JSONObject().put("request",
            JSONObject().put("sessionId", sessionId).put("title", title)))

    /** /compact 斜杠命令（commands/execute）。 */
    fun compact(context: Context, sessionId: String): JSONObject =
        auto(context, "commands/execute", JSONObject().put("agentId", sessionId)
            .put("line", "/compact").put("submittedAttachments", JSONArray()))

    /** launchToken：GET bridge /launchtoken?token=<活跃端点 url 里的 bridge token>。 */
    fun launchToken(context: Context): String? {
        val bb = bridgeBase(context) ?: return null
        // The bridge takes the token that the active endpoint's url carries for its WebSocket.
        val token = activeEndpointUrl(context)?.let { Uri.parse(it).getQueryParameter("token") }.orEmpty()
        // A network error, a non-2xx status or a blank body all yield null, which auto reports as
        // an unreachable bridge.
        return runCatching {
            http.newCall(
                Request.Builder().url("$bb/launchtoken?token=${Uri.encode(token)}").build()
            ).execute().use { r ->
                r.body?.string()?.trim()?.takeIf { it.isNotBlank() && r.isSuccessful }
            }
        }.getOrNull()
    }

    /**
     * code holds the category (network, transport or the server's own code) and is prefixed to the
     * message.
     */
    class DshWebException(val code: String, message: String) : Exception("$code: $message")
}
