/*
 * An image attached to a model message: a data: URI or an image URL, as the callers pass it.
 */
package com.callenia.flomo.agent.core

/** 模型输入图片（data URI 或 URL）。 */
typealias ModelImage = String
