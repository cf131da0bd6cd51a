/*
 * Room row for the agent_contacts table, one contact keyed by a string id, holding its look, the
 * provider and model it calls, its core, workspace and namespace bindings, and tool-channel
 * switches.
 */
package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only id and name lack defaults, so a contact built from those two alone gets a LOCAL core, all
 * three tool channels on and zero timestamps.
 */
@Entity(tableName = "agent_contacts")
/** 联系人：头像/头像风格 + 各渠道独立配置 */
data class AgentContactEntity(
    @PrimaryKey val id: String,
    val name: String,
    val role: String = "",
    val tint: Long = 0xFF2A5237,
    val avatarStyle: Int = 0,
    val avatarUri: String = "",   // 自定义头像
    // 调用方（服务商+模型）
    val providerProfileId: String = "",
    val modelId: String = "",
    // 核（携带者）
    val coreType: String = "LOCAL",
    val endpointId: String = "",
    // 工作空间绑定
    val workspacePath: String = "",
    // 命名隔离空间
    val cloudNs: String = "",
    val memoryNs: String = "",
    val identityPath: String = "",         // 该 agent 的身份文件路径
    // 工具通道总开关（联系人→这个 agent 是否允许用远端/native/dynamic 这几类工具）
    val toolRemote: Boolean = true,
    val toolNative: Boolean = true,
    val toolDynamic: Boolean = true,
    val createdAt: Long = 0,
    val updatedAt: Long = 0
)
