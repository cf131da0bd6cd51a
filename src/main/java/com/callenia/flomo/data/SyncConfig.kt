/*
 * Keeps the sync server address, account email, password and realtime switch in volatile in-memory
 * caches. attach fills them once at startup, so later reads never touch disk. Every save method
 * updates the caches first and then persists them: address, email and the switch go to a private
 * SharedPreferences file, and the password goes only to SecureStore. A session override can shadow
 * the stored address without being persisted, and savedByUser records whether any user
 * configuration exists.
 */
package com.callenia.flomo.data

import android.content.Context

import com.callenia.flomo.net.pb.SecureStore

/**
 * 同步服务端配置（地址 + 邮箱 + 密码）。
 *
 * 默认地址指向局域网后端 http://192.168.193.1:8090。
 * 邮箱走普通偏好；密码只进 SecureStore 安全存储。
 *
 * 内存缓存由 attach()（启动时拉起）填充，之后的读取不做 SharedPreferences I/O。
 */
object SyncConfig {

    const val DEFAULT_URL = "http://192.168.193.1:8090"
    const val DEFAULT_EMAIL = ""
    const val DEFAULT_PASSWORD = ""

    private const val PREFS_NAME = "flomo_sync_config"
    private const val KEY_URL = "server_url"
    private const val KEY_EMAIL = "email"
    /**
     * Only attach reads this key. It moves any value found here into SecureStore and then deletes
     * the key.
     */
    private const val KEY_PASSWORD = "password" // legacy plaintext key, migrated away
    private const val KEY_REALTIME = "realtime_enabled"
    private const val SECURE_STORE = "sync"
    private const val SECURE_PASSWORD = "sync_password"

    // 内存缓存，避免主线程 SharedPreferences I/O
    @Volatile private var realtimeCache: Boolean = DEFAULT_REALTIME_ENABLED
    /**
     * Becomes true once attach finds stored data or any save method runs, and is exposed as
     * userConfigured.
     */
    @Volatile private var savedByUser: Boolean = false
    @Volatile private var urlCache: String = DEFAULT_URL
    @Volatile private var emailCache: String = DEFAULT_EMAIL
    @Volatile private var passwordCache: String = DEFAULT_PASSWORD
    /**
     * Holds a runtime-only address set by overrideForSession; when it is null, serverUrl falls
     * back to urlCache.
     */
    @Volatile private var sessionUrl: String? = null

    /** App 启动时调用，把持久化的配置读入内存。安全存储的读写失败会被吞掉。
     *  旧的明文密码会被一次性迁入安全存储。既没有已存地址也没有已存密码时
     *  保留默认值，视为未由用户配置。 */
    fun attach(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val secure = SecureStore(app, SECURE_STORE)
        // put runs before remove inside one runCatching. If the secure write throws, the plaintext
        // key stays and the migration is retried on the next attach. A blank legacy value is
        // simply deleted.
        runCatching {
            val legacy = prefs.getString(KEY_PASSWORD, null)
            if (legacy != null) {
                if (legacy.isNotBlank()) secure.put(SECURE_PASSWORD, legacy)
                prefs.edit().remove(KEY_PASSWORD).apply()
            }
        }
        // Read after the migration so that a freshly moved password counts; a read that throws is
        // treated as no password.
        val secured = runCatching { secure.get(SECURE_PASSWORD) }.getOrNull()
        val hasPrefUrl = prefs.contains(KEY_URL)
        // A stored email alone does not count: without a stored address or secure password, all
        // caches keep their defaults and savedByUser stays false.
        if (!hasPrefUrl && secured == null) return // 保持默认值
        savedByUser = true
        urlCache = (prefs.getString(KEY_URL, DEFAULT_URL) ?: DEFAULT_URL).trim()
        emailCache = (prefs.getString(KEY_EMAIL, DEFAULT_EMAIL) ?: DEFAULT_EMAIL).trim()
        passwordCache = secured ?: ""
        realtimeCache = prefs.getBoolean(KEY_REALTIME, DEFAULT_REALTIME_ENABLED)
    }

    /** 当前会话有效地址：静默切换得到的临时下发地址优先，否则用已持久化的。 */
    val serverUrl: String get() = sessionUrl ?: urlCache
    /** 已持久化的地址（不含运行期覆盖），供 Settings 展示。 */
    val storedUrl: String get() = urlCache

    /** 静默切换：临时下发地址。url 为空 = 清除覆盖，回退到已持久化地址。
     *  不写 SharedPreferences，所以不会污染用户配置，重启即复位。 */
    fun overrideForSession(url: String?) {
        // Worked example: "  x/  " becomes "x", while " / " trims down to an empty string and
        // becomes null, which clears the override.
        sessionUrl = url?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() }
    }
    /** 已持久化的地址（缓存，无磁盘 I/O） */
    fun currentUrl(): String = urlCache
    /** 当前生效的邮箱（缓存，无磁盘 I/O） */
    fun currentEmail(): String = emailCache
    /** 当前生效的密码（缓存，无磁盘 I/O） */
    fun currentPassword(): String = passwordCache
    fun currentRealtime(): Boolean = realtimeCache

    val email: String get() = emailCache
    val password: String get() = passwordCache

    /** 实时同步当前开关状态 */
    val realtimeEnabled: Boolean get() = realtimeCache
    val userConfigured: Boolean get() = savedByUser
    /**
     * Checks the effective address, so a session override counts, together with the cached
     * credentials.
     */
    val isConfigured: Boolean get() = serverUrl.isNotBlank() && email.isNotBlank() && password.isNotBlank()

    /** 同时保存地址 + 账号 + 密码 + 实时同步开关 */
    fun save(context: Context, serverUrl: String, email: String, password: String, realtime: Boolean) {
        urlCache = serverUrl.trim()
        emailCache = email.trim()
        passwordCache = password
        realtimeCache = realtime
        savedByUser = true
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, urlCache)
            .putString(KEY_EMAIL, emailCache)
            .putBoolean(KEY_REALTIME, realtimeCache)
            .apply() // 密码不进普通偏好
        // A failing secure write is swallowed, so the cached password still serves this process
        // but may not be there after a restart.
        runCatching { SecureStore(context, SECURE_STORE).put(SECURE_PASSWORD, password) }
    }

    /** 保存同步服务端地址（去掉首尾空白和末尾的 '/'），写入普通偏好。 */
    fun saveServerUrl(context: Context, url: String) {
        // Trailing slashes are stripped, so " x// " is stored and cached as "x".
        val trimmed = url.trim().trimEnd('/')
        urlCache = trimmed
        savedByUser = true
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, trimmed)
            .apply()
    }

    /** 保存/更新账号密码 */
    fun saveCredentials(context: Context, email: String, password: String) {
        emailCache = email.trim()
        passwordCache = password
        savedByUser = true
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EMAIL, emailCache)
            .apply() // 密码不进普通偏好
        runCatching { SecureStore(context, SECURE_STORE).put(SECURE_PASSWORD, password) }
    }

    /** 清除账号密码（地址保留） */
    fun clearCredentials(context: Context) {
        // savedByUser is left unchanged, so userConfigured stays true after clearing.
        emailCache = DEFAULT_EMAIL
        passwordCache = DEFAULT_PASSWORD
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_EMAIL)
            .apply()
        // The secure entry is overwritten with "" rather than removed, and a write that throws is
        // ignored.
        runCatching { SecureStore(context, SECURE_STORE).put(SECURE_PASSWORD, "") }
    }

    val hasCredentials: Boolean get() = email.isNotBlank() && password.isNotBlank()

    const val DEFAULT_REALTIME_ENABLED = false

    /** 改"实时同步"开关时调用：写缓存 + 持久化 */
    fun setRealtimeEnabled(context: Context, enabled: Boolean) {
        // Only the switch is written here; savedByUser is not changed.
        realtimeCache = enabled
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REALTIME, enabled)
            .apply()
    }
}
