/*
 * Wraps the iLink bot HTTP API: QR login, long-poll message fetching, replies and typing hints.
 * Every call goes through post or get, which share one OkHttp client, attach auth headers via
 * ilinkAuth and always hand back a JSONObject. Login runs fetchLoginQr, then pollLoginStatus until
 * it is confirmed, which yields the bot token and base URL the later calls need. getUpdates must
 * be called with the cursor returned by the previous call, and replies reuse each incoming
 * message's contextToken.
 */
package com.callenia.flomo.ilink

import java.io.IOException
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** 微信 iLink 机器人 HTTP 客户端。 */
object IlinkClient {

    @JvmField
    val json: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * One client serves every request, so the 45-second read timeout caps how long any single
     * call, including getupdates, can block.
     */
    @JvmField
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    data class LoginQr(val qrcode: String, val url: String)
    data class LoginStatus(val status: String, val botToken: String = "", val baseUrl: String = "")
    data class IlinkMessage(val fromUserId: String, val text: String, val contextToken: String, val msgType: Int)
    /**
     * nextCursor is meant to be passed back as the cursor of the next getUpdates call.
     */
    data class Updates(val messages: List<IlinkMessage>, val nextCursor: String)

    /** 每请求生成的随机 uint32，base64(十进制串)。 */
    fun uinHeader(): String {
        // nextInt can be negative; masking with 0xFFFFFFFFL maps -1 to 4294967295, so the decimal
        // string always lies in 0..4294967295.
        val u = SecureRandom().nextInt().toLong() and 0xFFFFFFFFL
        return Base64.getEncoder().encodeToString(u.toString().toByteArray())
    }

    /**
     * uinHeader runs for each builder, so every request gets a new value; Authorization is added
     * only for a non-blank token, which the login calls never pass.
     */
    fun Request.Builder.ilinkAuth(token: String?): Request.Builder {
        header("AuthorizationType", "ilink_bot_token")
        header("X-WECHAT-UIN", uinHeader())
        if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
        return this
    }

    fun post(base: String, path: String, body: JSONObject, token: String?): JSONObject {
        val req = Request.Builder()
            .url(base.trimEnd('/') + path)
            .ilinkAuth(token)
            .post(body.toString().toRequestBody(json))
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            return runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("http_error", resp.code).put("raw", text.take(200))
            }
        }
    }

    /**
     * Same response handling as post, for GET endpoints.
     */
    fun get(base: String, path: String, token: String?): JSONObject {
        val req = Request.Builder()
            .url(base.trimEnd('/') + path)
            .ilinkAuth(token)
            .get()
            .build()
        http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            return runCatching { JSONObject(text) }.getOrElse {
                JSONObject().put("http_error", resp.code).put("raw", text.take(200))
            }
        }
    }

    /** 获取登录二维码（默认域名，无 Authorization）。 */
    fun fetchLoginQr(base: String = "https://ilinkai.weixin.qq.com"): LoginQr {
        val r = get(base, "/ilink/bot/get_bot_qrcode?bot_type=3", null)
        // optString turns missing fields into empty strings rather than throwing.
        return LoginQr(r.optString("qrcode"), r.optString("qrcode_img_content"))
    }

    /** 查询扫码状态。 */
    fun pollLoginStatus(qrcode: String, base: String = "https://ilinkai.weixin.qq.com"): LoginStatus {
        val r = get(base, "/ilink/bot/get_qrcode_status?qrcode=$qrcode", null)
        // Only a confirmed status carries a token; a blank baseurl falls back to the host that was
        // queried.
        return if (r.optString("status") == "confirmed") {
            LoginStatus("confirmed", r.optString("bot_token"), r.optString("baseurl").ifBlank { base })
        } else {
            // A missing or blank status is reported as "unknown".
            LoginStatus(r.optString("status").ifBlank { "unknown" })
        }
    }

    /** 收消息。cursor 即 get_updates_buf。 */
    fun getUpdates(token: String, base: String, cursor: String): Updates {
        val r = post(
            base, "/ilink/bot/getupdates",
            JSONObject()
                .put("get_updates_buf", cursor)
                .put("base_info", JSONObject().put("channel_version", "1.0.2")),
            token
        )
        // An error reply (a body that is not JSON, or a non-zero ret such as an expired session)
        // throws, so the poll loop backs off instead of polling again at once.
        if (r.has("http_error") || r.optInt("ret") != 0) throw IOException("getupdates: $r")
        val msgs = r.optJSONArray("msgs") ?: JSONArray()
        val out = mutableListOf<IlinkMessage>()
        for (i in 0 until msgs.length()) {
            val m = msgs.optJSONObject(i) ?: continue
            // 只收 message_type=1 的消息
            if (m.optInt("message_type") != 1) continue
            val items = m.optJSONArray("item_list") ?: continue
            // Only items of type 1 contribute text, joined by newlines; a message with none gets
            // an empty text but is still returned.
            val text = (0 until items.length()).mapNotNull { idx ->
                val it = items.optJSONObject(idx) ?: return@mapNotNull null
                if (it.optInt("type") == 1) it.optJSONObject("text_item")?.optString("text") else null
            }.joinToString("\n")
            out.add(
                IlinkMessage(
                    fromUserId = m.optString("from_user_id"),
                    text = text,
                    contextToken = m.optString("context_token"),
                    msgType = m.optInt("message_type")
                )
            )
        }
        // A blank cursor in the reply keeps the old one, so polling resumes from the same point
        // instead of restarting.
        return Updates(out, r.optString("get_updates_buf").ifBlank { cursor })
    }

    /** 发消息，带上对方消息的 context_token。 */
    fun sendMessage(token: String, base: String, toUserId: String, contextToken: String, text: String): JSONObject =
        post(
            base, "/ilink/bot/sendmessage",
            JSONObject().put(
                "msg",
                JSONObject()
                    .put("to_user_id", toUserId)
                    .put("message_type", 2)
                    .put("message_state", 2)
                    .put("context_token", contextToken)
                    .put(
                        "item_list",
                        JSONArray().put(
                            JSONObject().put("type", 1).put("text_item", JSONObject().put("text", text))
                        )
                    )
            ),
            token
        )

    /** typing_ticket 内存缓存。 */
    @JvmField
    var typingTicket: String? = null

    /**
     * Synchronized so concurrent callers share one lookup; the first non-blank ticket stays cached
     * for the object's lifetime, while a blank result or a failed call returns null uncached, so
     * the next call tries again.
     */
    @Synchronized
    fun typingTicket(token: String, base: String): String? {
        typingTicket?.let { return it }
        return runCatching {
            post(base, "/ilink/bot/getconfig", JSONObject(), token)
                .optString("typing_ticket").takeIf { it.isNotBlank() }
                .also { typingTicket = it }
        }.getOrNull()
    }

    /** 发送"正在输入"提示，静默失败。 */
    fun sendTyping(token: String, base: String, toUserId: String) {
        // Without a ticket nothing is sent.
        val ticket = typingTicket(token, base) ?: return
        // Errors are swallowed and the response is ignored.
        runCatching {
            post(
                base, "/ilink/bot/sendtyping",
                JSONObject().put("typing_ticket", ticket).put("to_user_id", toUserId),
                token
            )
        }
    }
}
