/*
 * Holds the current login identity in a StateFlow that callers observe. ensureInit runs once per
 * process and publishes from PbSdk only when its user is logged in. publishFrom prefers the users
 * account, then the admin identity from SyncConfig, and otherwise publishes the logged-out value.
 * clear resets the flow without touching the SDK.
 */
package com.callenia.flomo.net.pb

import android.content.Context

import com.callenia.flomo.data.SyncConfig

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * PocketBase 会话 Flow —— 登录态的**响应式**单一数据源。
 *
 * 调用方订阅本 StateFlow 即可获知当前登录身份。
 * 本对象只发射数据，不改任何 pb 行为、不入库、不改存储。
 */
object PbSession {

    data class Session(
        val loggedIn: Boolean,
        val name: String,
        val email: String,
        val userId: String,
    )

    private val _session = MutableStateFlow(
        Session(false, "未登录", "", "")
    )

    /** 当前会话；订阅 / 收集即可见。 */
    val session: StateFlow<Session> = _session

    /**
     * Volatile lets the unsynchronized first check see a write made inside the lock on another
     * thread.
     */
    @Volatile
    private var initialized = false

    /**
     * 只生效一次：若 SDK 中 users 已登录，则把其身份发布进 Flow。
     * 整体 try/Throwable —— 任何异常都不外抛。
     */
    fun ensureInit(context: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Set before the try, so a failing SDK call still marks init done and is never
            // retried.
            initialized = true
            try {
                val sdk = PbSdk.get(context)
                if (sdk.user.loggedIn) publishFrom(sdk)
                // 未登录：初值即已是「未登录」，无需动作
            } catch (_: Throwable) {
                // 保持默认未登录，不外抛
            }
        }
    }

    /**
     * 从 SDK 读取当前身份并发布进 Flow。
     *
     * 身份优先级：优先取 [PbSdk.users].account；仅当其不可用或 id 为空时，
     * 才回落到 ADMIN（SyncConfig）身份；两者都未登录则发布「未登录」。
     */
    fun publishFrom(sdk: PbSdk) {
        // A failure while reading the account counts as no account and falls through to the admin
        // check.
        val account = try {
            sdk.users.getAccount()
        } catch (_: Throwable) {
            null
        }

        _session.value = when {
            account != null && account.id.isNotBlank() -> {
                val displayName = account.name.ifBlank { account.email.substringBefore('@') }
                Session(
                    loggedIn = true,
                    name = displayName,
                    email = account.email,
                    userId = account.id,
                )
            }
            // 回退到 ADMIN（SyncConfig）身份
            sdk.admin.loggedIn -> {
                // Admin sessions have no record id, so userId stays empty.
                val email = SyncConfig.email
                Session(
                    loggedIn = true,
                    name = email.substringBefore('@'),
                    email = email,
                    userId = "",
                )
            }
            else -> Session(false, "未登录", "", "")
        }
    }

    /** 清除会话（本对象不触碰 SDK）。 */
    fun clear() {
        // initialized is not reset, so a later ensureInit will not republish.
        _session.value = Session(false, "未登录", "", "")
    }
}
