/*
 * Gives one entry point for the app's configuration objects. attachAll connects each of them to a
 * Context, and the properties below return those same singleton objects.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig

/**
 * 配置收口：各 *Config 对象的 Context 连通与句柄统一经本对象提供。
 */
object SettingsRepo {

    /** 逐一连通各 *Config 对象的 Context。 */
    fun attachAll(context: Context) {
        SyncConfig.attach(context)
        WebDavConfig.attach(context)
        // SyncPolicy is loaded rather than attached, after the two Config objects.
        SyncPolicy.load(context)

        // AgentConfig 连通失败时忽略
        runCatching { AgentConfig.attach(context) }
    }

    /* ==== 对外句柄 ==== */

    val cloud: SyncConfig get() = SyncConfig
    val policy: SyncPolicy get() = SyncPolicy
    val webdav: WebDavConfig get() = WebDavConfig
    val providers: ProviderConfig get() = ProviderConfig
    val agent: AgentRuntime get() = AgentRuntime

    /** AgentConfig 的 attach/save 代转入口。 */
    object AgentRuntime {
        /**
         * Returns the attached AgentConfig, which attachAll discards.
         */
        fun attach(context: Context): AgentConfig = AgentConfig.attach(context)
        fun save(context: Context, config: AgentConfig) = AgentConfig.save(context, config)
    }
}
