/*
 * Handles PocketBase sign-in for one identity. Password sign-in, registration followed by sign-in,
 * and token refresh all post to that identity's collection endpoints and pass successful responses
 * to parseAuthBody. That parser keeps the token in a volatile in-memory field and in a SecureStore
 * named after the identity, and it copies record fields into the store under a prefix. A refresh
 * the server rejects clears the token, so loggedIn stays false until the next sign-in.
 */
package com.callenia.flomo.net.pb

import android.content.Context
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * PocketBase 鉴权：auth-with-password、auth-refresh（拿新 token）、注册后登录。
 * token 加密存盘，跨重启保活。
 */
class PbAuth(context: Context, private val pb: PocketBase, val identity: PbIdentity) {

    /**
     * The store name is "auth_" plus the lowercased identity name, so each identity keeps its own
     * token and record fields.
     */
    private val store = SecureStore(context, "auth_" + identity.name.lowercase())
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The token is loaded from disk at construction so it survives restarts, and it is volatile so
     * coroutines on other threads see updates.
     */
    @Volatile private var cached: String? = store.get(Keys.TOKEN)

    val loggedIn: Boolean get() = !cached.isNullOrBlank()
    fun tokenOf(): String? = cached

    /* ── auth-with-password ───────────────────────────────────────── */

    suspend fun password(identityLogin: String, secret: String): PbToken {
        val path = "/api/collections/${identity.collection}/auth-with-password"
        // Both values are JSON-encoded as strings, so quotes or backslashes in them are escaped
        // instead of breaking the body.
        val body = """{"identity":${json.encodeToString(String.serializer(), identityLogin)},"password":${json.encodeToString(String.serializer(), secret)}}"""
        return exchange(path, body)
    }

    /* ── auth-refresh：用现存 token 换新 token（保活）───────────── */

    suspend fun refresh(): PbToken? {
        val token = cached ?: return null
        val path = "/api/collections/${identity.collection}/auth-refresh"
        // The current token is sent as the bearer, with an empty JSON object as the body.
        val (ok, body, code) = pb.rawPost(path, "{}", auth = token)
        if (code == null) return null
        if (!ok) {
            // 刷新失败：清掉现存 token，等下次重新登录
            clear(); return null
        }
        // A successful call with no body returns null but keeps the current token.
        return parseAuthBody(body ?: return null)
    }

    /* ── 校验现存 token：连不上保留 token，被拒才清 ──────────── */

    enum class Verification { Valid, Invalid, Unreachable }

    suspend fun verify(): Verification {
        val token = cached ?: return Verification.Invalid
        val path = "/api/collections/${identity.collection}/auth-refresh"
        val (ok, body, code) = pb.rawPost(path, "{}", auth = token)
        if (code == null) return Verification.Unreachable
        if (!ok) { clear(); return Verification.Invalid }
        runCatching { parseAuthBody(body ?: "") }
        return Verification.Valid
    }

    /* ── 创建账号（先 create 再 password 登录）──────────── */

    suspend fun register(email: String, pass: String, name: String): PbToken {
        val body = """{"email":${json.encodeToString(String.serializer(), email)},"password":${json.encodeToString(String.serializer(), pass)},"passwordConfirm":${json.encodeToString(String.serializer(), pass)},"name":${json.encodeToString(String.serializer(), name)}}"""
        pb.create(identity.collection, body)
        // 创建后用同账号密码登录拿 token
        return password(email, pass)
    }

    /* ── 执行认证请求并落盘 ─────────────────────────────────── */

    suspend fun exchange(path: String, body: String): PbToken {
        val (ok, resp, code) = pb.rawPost(path, body)
        // A missing status code is passed to PbError.parse as 0.
        if (!ok) throw PbError.parse(code ?: 0, resp)
        return parseAuthBody(resp ?: throw PbError.Decode("空响应"))
    }

    fun parseAuthBody(s: String): PbToken {
        val root = json.parseToJsonElement(s).jsonObject
        val token = root["token"]?.jsonPrimitive?.content
            ?: throw PbError.Decode("响应缺 token")
        val rec = mutableMapOf<String, String>()
        // Fields that are objects or arrays make jsonPrimitive throw, and runCatching skips them.
        root["record"]?.jsonObject?.forEach { (k, v) ->
            runCatching { rec[k] = v.jsonPrimitive.content }
        }
        cached = token
        store.put(Keys.TOKEN, token)
        // Each value is cut to 300 characters, and keys stored by earlier logins that are absent
        // from this record remain in the store.
        rec.forEach { (k, v) -> store.put(Keys.REC_PREFIX + k, v.take(300)) }
        return PbToken(token, rec)
    }

    /* ── 取当前登录用户的某个 record 字段 ──────────── */

    fun recordField(field: String): String? = store.get(Keys.REC_PREFIX + field)

    /* ── 登出 ─────────────────────────────────────────────────────── */

    fun clear() {
        cached = null
        // Only the token is removed, so stored record fields can still be read through
        // recordField.
        store.clear(Keys.TOKEN)
    }

    object Keys {
        const val TOKEN = "token"
        const val REC_PREFIX = "rec_"
    }
}
