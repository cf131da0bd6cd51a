/*
 * Which engine answers the chat: the built-in local loop or a remote ACP agent. Stored by name.
 */
package com.callenia.flomo.agent.core

/** 当前 Agent 引擎类型：本地循环 / ACP 远端。 */
enum class AgentCoreType { LOCAL, ACP }
