/*
 * Turns a message's text and images into what is actually sent to the model: images pass through
 * unless support is explicitly false, in which case a counted notice replaces them.
 */
package com.callenia.flomo.agent.core

/**
 * 把消息中的图片按模型能力投影为实际下传内容。
 *
 * 若明确得知当前所选模型不支持图片输入，不静默丢弃图片，而是在文本中
 * 追加省略通知，保留可见性。
 *
 * 据 [supported] 决定投影——仅当其为 false 时转为省略通知，否则原样下传图片。
 */
object MediaProjection {

    data class Projected(val text: String, val images: List<ModelImage>, val omittedCount: Int)

    /**
     * @param supported 当前模型是否支持图片输入；只有 false 才会省略图片，null 按原样下传处理。
     */
    fun project(text: String, images: List<ModelImage>, supported: Boolean?): Projected {
        /**
         * Null means capability is unknown and is treated as supported.
         */
        if (images.isEmpty() || supported != false) {
            return Projected(text, images, 0)
        }
        val notice = omittedNotice(images.size)
        val merged = if (text.isBlank()) notice else "$text\n$notice"
        return Projected(merged, emptyList(), images.size)
    }

    fun omittedNotice(n: Int): String = "[已省略 $n 张图片：当前所选模型不支持图片输入。]"
}
