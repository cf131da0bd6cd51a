/*
 * Stores agent contacts through a database DAO, running every read and write on the IO dispatcher,
 * and works out the model settings each contact uses. init must run first, because db()
 * dereferences appCtx with !!. Rows are added in two ways: create and spawn give each row a random
 * id, and seedDefaults builds a fixed seed plus one seed for each matching endpoint, holding a
 * mutex while it does so. resolveConfig lays a provider profile and the contact's own model id
 * over a baseline config.
 */
package com.callenia.flomo.agent.contacts

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.data.AgentContactDao
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.ProviderConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 通讯录存取 + 默认联系人播种（flomo 自身 + ACP 端点对应的远程智能体）+ 动态派生。
 */
object AgentContactStore {

    @JvmField
    var appCtx: Context? = null
    fun init(ctx: Context) { appCtx = ctx.applicationContext }
    /**
     * Opens the DAO on every call and throws NullPointerException if init has not run.
     */
    fun db(): AgentContactDao = FlomoDatabase.get(appCtx!!).agentContactDao()

    suspend fun all(): List<AgentContactEntity> = withContext(Dispatchers.IO) { db().all() }
    suspend fun byId(id: String): AgentContactEntity? = withContext(Dispatchers.IO) { db().byId(id) }

    suspend fun upsert(e: AgentContactEntity): AgentContactEntity = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // updatedAt is always replaced with the current time, whatever the caller set, and the
        // stamped row is returned so callers hold the stored value.
        val row = e.copy(updatedAt = now)
        db().upsert(row)
        row
    }

    /** 创建(动态派生等场景)。id 由随机 UUID 的首段生成。 */
    suspend fun create(
        name: String,
        role: String,
        fill: (AgentContactEntity) -> AgentContactEntity,
    ): AgentContactEntity {
        val now = System.currentTimeMillis()
        // The first hyphen-separated group of a UUID has 8 hex characters, so take(10) never
        // shortens it, giving an id such as "ac_1a2b3c4d".
        val id = "ac_${UUID.randomUUID().toString().substringBefore('-').take(10)}"
        val base = AgentContactEntity(
            id = id, name = name, role = role,
            createdAt = now, updatedAt = now,
        )
        // fill may override any base field, including id; the result still goes through upsert, so
        // updatedAt is stamped again.
        return upsert(fill(base))
    }

    /**
     * 解析联系人的有效 AgentConfig：优先使用联系人绑定的 ProviderProfile，缺省为当前激活 profile；
     * 两者都没有时沿用传入的基线 [base]。profile 的 baseUrl/apiKey 为空时也回落到基线。
     * 联系人级 modelId 非空时覆盖模型名。协议按 kind：anthropic→anthropic；其它→openai。
     */
    fun resolveConfig(contact: AgentContactEntity, ctx: Context, base: AgentConfig): AgentConfig {
        val profiles = ProviderConfig.profiles(ctx)
        // A blank or unknown providerProfileId falls back to the active profile.
        val prof = profiles.firstOrNull { it.id == contact.providerProfileId }
            ?: ProviderConfig.activeProfile(ctx)
        if (prof == null) {
            // 无任何 profile：联系人级 modelId 仅覆盖模型名，其余沿用基线
            return base.copy(model = contact.modelId.ifBlank { base.model })
        }
        // Any kind other than exactly "anthropic" is treated as openai.
        val kind = if (prof.kind == "anthropic") "anthropic" else "openai"
        return base.copy(
            provider = kind,
            baseUrl = prof.baseUrl.ifBlank { base.baseUrl },
            apiKey = prof.apiKey.ifBlank { base.apiKey },
            model = contact.modelId.ifBlank { prof.model }.ifBlank { base.model },
        )
    }

    data class AgentContactSeed(
        val name: String,
        val role: String,
        val endpointId: String = "",
    )

    /**
     * 按默认模板播种默认联系人（同名不存在才建）：
     *  - flomo｜贴身总管
     *  - dsh-单机｜远程 ACP 内核执行者（.141 单机）
     *  - 沙箱工程师｜云端沙箱构建与验证
     * 每个新建联系人同时生成 identity_doc。
     */
    @JvmField
    val seedMutex = Mutex()
    /**
     * The mutex serialises concurrent seeding, so two callers cannot both see a name as missing
     * and insert it twice.
     */
    suspend fun seedDefaults(context: Context) = seedMutex.withLock { withContext(Dispatchers.IO) {
        // 从当前端点按 id 或名称关键字匹配。
        val eps = AgentCoreManager.endpoints.value

        // Names and seed ids are compared, so a seed contact that has been renamed is kept as it is
        // and not created again.
        val rows = db().all()
        val existing = rows.map { it.name }.toSet()
        val existingIds = rows.map { it.id }.toSet()
        val seeds = buildList {
            add(AgentContactSeed(name = "flomo", role = "贴身总管：理解意图、拆解任务、调度群组协作"))
            // 远程内核智能体：仅当对应端点存在时播种
            eps.firstOrNull { it.id == "ep_dsh_141" || it.name.contains("dsh", true) }?.let { ep ->
                add(AgentContactSeed(name = "dsh-单机", role = "远程 ACP 内核执行者（.141 单机）", endpointId = ep.id))
            }
            eps.firstOrNull { it.id == "ep_sandbox_141" || it.name.contains("沙箱", true) }?.let { ep ->
                add(AgentContactSeed(name = "沙箱工程师", role = "云端沙箱构建与验证（迭代改进 flomo）", endpointId = ep.id))
            }
        }
        for (s in seeds) {
            val seedId = "ac_seed_${s.name.hashCode().toString(16).take(6)}"
            if (s.name in existing || seedId in existingIds) continue
            val now = System.currentTimeMillis()
            val row = AgentContactEntity(
                id = seedId,
                name = s.name,
                role = s.role,
                coreType = if (s.endpointId.isBlank()) "LOCAL" else "ACP",
                endpointId = s.endpointId,
                createdAt = now, updatedAt = now,
            )
            // The identity document is generated from the finished row before the single write.
            db().upsert(row.copy(identityPath = IdentityDocGenerator.ensure(context, row)))
        }
    } }

    /** 名称模糊匹配：精确 → 包含 → 角色命中。返回首个命中。 */
    suspend fun fuzzyMatch(query: String): AgentContactEntity? = withContext(Dispatchers.IO) {
        // A blank query returns null without reading the table.
        val q = query.trim(); if (q.isBlank()) return@withContext null
        // Each tier reads the whole table again, and the middle tier checks containment both ways,
        // so the query "flomo agent" matches the contact "flomo".
        db().all().firstOrNull { it.name.lowercase() == q.lowercase() }
            ?: db().all().firstOrNull { it.name.lowercase().contains(q.lowercase()) || q.lowercase().contains(it.name.lowercase()) }
            ?: db().all().firstOrNull { it.role.lowercase().contains(q.lowercase()) }
    }

    /**
     * 派生：为无匹配联系人的任务新生一个联系人（独立设定，默认继承激活 ProviderProfile）。
     */
    suspend fun spawn(context: Context, name: String, role: String): AgentContactEntity {
        // When no profile is active, the profile id and model stay blank, so resolveConfig later
        // falls back to the active profile and then to the baseline.
        val activeProfile = ProviderConfig.activeProfile(context)
        val entity = create(name, role) { c ->
            c.copy(
                providerProfileId = activeProfile?.id ?: "",
                modelId = activeProfile?.model ?: "",
                coreType = "LOCAL",
            )
        }
        val doc = IdentityDocGenerator.ensure(context, entity)
        // The row is written twice: create stores it without a document, and this upsert adds the
        // document and stamps updatedAt again.
        return upsert(entity.copy(identityPath = doc))
    }
}
