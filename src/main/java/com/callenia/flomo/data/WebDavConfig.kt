/*
 * Holds the WebDAV url, user and password in memory. They are loaded once from private
 * SharedPreferences and from a SecureStore named webdav. The getters return empty strings until
 * attach or save has run. save updates the caches under the same lock first, then writes url and
 * user to preferences asynchronously and the password to the SecureStore.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.net.pb.SecureStore

/**
 * 应用级 WebDAV 配置仓库。
 *
 * - 配置 (url/user) 推到普通 SharedPreferences（明文但非敏感）
 * - 密码单独走 [SecureStore] 加密
 */
object WebDavConfig {

    private const val PREFS_NAME = "flomo_webdav"
    private const val KEY_URL = "url"
    private const val KEY_USER = "user"
    private const val SECURE_STORE = "webdav"
    private const val SECURE_PASSWORD = "webdav_password"

    /** 默认建议值。 */
    const val SUGGEST_URL = "http://203.0.113.10:6060"
    const val SUGGEST_USER = "demo_user"

    /**
     * The caches are volatile so readers on other threads see values set by attach or save without
     * taking the lock.
     */
    @Volatile
    private var urlCache: String = ""

    @Volatile
    private var userCache: String = ""

    @Volatile
    private var passwordCache: String = ""

    @Volatile
    private var hydrated = false

    fun attach(context: Context) {
        if (hydrated) return
        // Checked again inside the lock so a thread that waited here does not reload after another
        // thread finished loading.
        synchronized(this) {
            if (hydrated) return
            val app = context.applicationContext
            val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            urlCache = prefs.getString(KEY_URL, "").orEmpty().trim()
            userCache = prefs.getString(KEY_USER, "").orEmpty().trim()
            // A failing SecureStore read leaves the password empty rather than throwing, so
            // isConfigured stays false.
            passwordCache = runCatching {
                SecureStore(app, SECURE_STORE).get(SECURE_PASSWORD)
            }.getOrNull().orEmpty()
            hydrated = true
        }
    }

    val url: String get() = urlCache
    val user: String get() = userCache
    val password: String get() = passwordCache

    val isConfigured: Boolean
        get() = urlCache.isNotBlank() && userCache.isNotBlank() && passwordCache.isNotBlank()

    fun save(context: Context, url: String, user: String, password: String) {
        val trimmedUrl = url.trim()
        val trimmedUser = user.trim()
        synchronized(this) {
            urlCache = trimmedUrl
            userCache = trimmedUser
            // Unlike url and user, the password is stored exactly as given, without trimming.
            passwordCache = password
            hydrated = true
        }
        val app = context.applicationContext
        app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, trimmedUrl)
            .putString(KEY_USER, trimmedUser)
            .apply()
        // Errors from the secure write are ignored; the in-memory password already holds the new
        // value for this process.
        runCatching {
            SecureStore(context, SECURE_STORE).put(SECURE_PASSWORD, password)
        }
    }
}
