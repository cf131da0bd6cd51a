/*
 * Acts as a singleton facade over a PocketBase client whose auth header is read from a volatile
 * token snapshot, taken from the user session first and the admin session second. send chooses the
 * path: calls that require auth (requireAuth) go through adminSend with the admin token, and other calls refresh the
 * snapshot and use the shared client. On a 401, either path tries a single recovery step, such as
 * user verification or a silent relogin, then retries once. The stores built at the end receive
 * this facade. get attaches SyncConfig before the instance is built, and reset stops realtime and
 * drops the instance.
 */
package com.callenia.flomo.net.pb

import android.content.Context
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.pb.stores.UpdatesStore
import kotlinx.serialization.json.JsonObject

/** 客户端 SDK 门面：聚合 PocketBase HTTP + 认证 + 实时 + 常用集合 Store。 @param serverUrl PocketBase 服务地址 */
class PbSdk private constructor(context: Context, serverUrl: String) {
    internal val appContext: Context = context.applicationContext
    /**
     * The lambda reads tokenSnapshot on every request, so later snapshot updates take effect
     * without rebuilding the client.
     */
    val pb = PocketBase(baseUrl = serverUrl, authHeaderProvider = { tokenSnapshot })
    /** 当前 HTTP 头用的令牌快照（与 user/admin 同步） */
    @Volatile private var tokenSnapshot: String? = null
    /** 普通用户认证 */
    val user = PbAuth(context, pb, PbIdentity.User)
    /** 超级用户认证 */
    val admin = PbAuth(context, pb, PbIdentity.Superuser)
    /** 文件访问 */
    val files = PbFiles(pb)
    /** 实时事件；令牌取用户优先、管理员兜底 */
    val realtime = PbRealtime(pb) { user.tokenOf() ?: admin.tokenOf() }

    /** 是否具备同步身份：管理员已登录，或已保存同步凭据。 */
    val syncSignedIn: Boolean
        get() = admin.loggedIn || SyncConfig.hasCredentials

    /**
     * Keeps PbFiles' static header snapshot equal to tokenSnapshot, with the user token winning
     * over the admin token.
     */
    fun syncSnapshot() {
        tokenSnapshot = user.tokenOf() ?: admin.tokenOf()
        PbFiles.setAuthHeaderSnapshot(tokenSnapshot)
    }

    /** 会话变化后同步 HTTP 头令牌。 */
    fun onAuthChanged() { syncSnapshot() }

    /** 通用请求：requireAuth 时以管理员令牌发送；遇 401 自动静默重登后重试一次. */
    suspend fun send(
        method: String,
        path: String,
        body: String? = null,
        requireAuth: Boolean = false,
    ): JsonObject {
        if (requireAuth) {
            // Establishes the sync identity first, so the token is read afterwards.
            if (!admin.loggedIn) AccountCenter.ensureSyncAuth(appContext)
            val token = admin.tokenOf()
                ?: throw PbError.Rejected("\u7b14\u8bb0\u540c\u6b65\u9700\u8981\u7ba1\u7406\u5458\u8eab\u4efd\uff1a\u8bf7\u5230\u300c\u8d26\u53f7\u300d\u9875\u7528\u670d\u52a1\u5668\u7ba1\u7406\u5458\u8d26\u53f7\u767b\u5f55")
            return try {
                adminSend(method, path, body, token)
            } catch (e: PbError.Http) {
                if (e.code != 401) throw e
                // Only one retry is made, and a second 401 propagates to the caller.
                if (AccountCenter.reloginSyncIdentity(appContext)) {
                    // If the relogin reports success but no admin token exists, the original 401
                    // is rethrown.
                    val fresh = admin.tokenOf() ?: throw e
                    adminSend(method, path, body, fresh)
                } else {
                    throw e
                }
            }
        }

        if (!user.loggedIn && !admin.loggedIn) {
            AccountCenter.ensureSyncAuth(appContext)
        }
        // Refreshes the snapshot before each request, because ensureSyncAuth may have just changed
        // the sessions.
        syncSnapshot()
        return try {
            pb.send(method, path, body)
        } catch (e: PbError.Http) {
            if (e.code != 401) throw e
            if (user.loggedIn) {
                val verification = user.verify()
                // Resyncs whatever the verification outcome, so the header matches the session
                // that remains.
                syncSnapshot()
                if (verification == PbAuth.Verification.Valid) {
                    pb.send(method, path, body)
                } else if (admin.loggedIn) {
                    if (AccountCenter.reloginSyncIdentity(appContext)) {
                        syncSnapshot(); pb.send(method, path, body)
                    } else throw e
                } else {
                    throw e
                }
            } else if (AccountCenter.reloginSyncIdentity(appContext)) {
                syncSnapshot(); pb.send(method, path, body)
            } else {
                throw e
            }
        }
    }

    /** 以给定管理员令牌发请求，不改动共享快照 */
    suspend fun adminSend(method: String, path: String, body: String?, token: String): JsonObject {
        // The token goes with this request only, so the shared snapshot stays untouched.
        return pb.send(method, path, body, auth = token)
    }

    /** 刷新当前同步令牌快照。 */
    fun refreshAuthSnapshot() {
        syncSnapshot()
    }

    /**
     * These fields are declared after pb and the auth objects, so those are already initialized
     * when the stores receive this.
     */
    val memos = MemosStore(this)
    val memoFiles = FilesStore(this)
    val users = UsersStore(this)
    val bootstrap = AdminBootstrap(this)
    /** 在线更新 */
    val updates = UpdatesStore(this)

    companion object {
        @Volatile private var instance: PbSdk? = null
        /** 单例拿 SDK。地址自动去尾斜杠. @param context 上下文（内部取 applicationContext）. */
        fun get(context: Context): PbSdk {
            val app = context.applicationContext
            // Runs on every call, including when the instance already exists.
            SyncConfig.attach(app)
            // Lock-free fast path; the synchronized block checks again before creating.
            instance?.let { return it }
            return synchronized(this) {
                // trimEnd strips every trailing slash, so an address ending in "//" loses both
                // before the instance is built.
                instance ?: PbSdk(app, SyncConfig.serverUrl.trimEnd('/')).also { instance = it; it.syncSnapshot() }
            }
        }
        /** 停止实时连接并丢弃单例，下次 get 按当前地址重建 */
        fun reset() { instance?.realtime?.stop(); instance = null }
    }
}
