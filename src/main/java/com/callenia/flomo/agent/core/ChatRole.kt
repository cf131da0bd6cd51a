/*
 * The role of one message in the engine's chat history.
 */
package com.callenia.flomo.agent.core

/** 消息角色：系统、用户、模型、工具结果。 */
enum class ChatRole { SYSTEM, USER, ASSISTANT, TOOL }
