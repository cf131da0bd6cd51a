package com.callenia.flomo.agent.core

/** 模型调用异常。 */
class ModelChatException(message: String, cause: Throwable? = null) : Exception(message, cause)
