/*
 * Separates an inline image data URI from a JSON tool result so the image can travel apart from
 * the text. It then caps the text length and can build a content array holding one text part
 * followed by image_url parts.
 */
package com.callenia.flomo.agent.core

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 把工具结果里的截图（dataUri）与文本拆开。 */
object ToolResultMedia {

    data class Split(val text: String, val dataUri: String?)

    /** 若 raw 是含 `data:image/` 开头的 `dataUri` 字段的 JSON，分离出图片，剩余 JSON 作文本。*/
    fun split(raw: String): Split {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return Split(raw, null)
        val uri = obj.optString("dataUri")
        /**
         * Non-JSON input or a dataUri not starting with `data:image/` returns the raw text
         * unchanged.
         */
        if (!uri.startsWith("data:image/")) return Split(raw, null)
        obj.remove("dataUri")
        return Split(obj.toString() + "\n[截图已随本条消息以 image_url 直传]", uri)
    }

    /** 文本超出 [softLimit] 时截断，截图保留。*/
    fun truncate(raw: String, softLimit: Int): Split {
        val split = split(raw)
        // The limit applies after the image is removed, so a large screenshot never counts; a cut
        // result exceeds softLimit by the marker length.
        return if (split.text.length <= softLimit)
            split
        else Split(split.text.take(softLimit) + "\n…(截断)", split.dataUri)
    }

    @Throws(JSONException::class)
    fun inject(images: List<String>, originalText: String): JSONArray {
        val content = JSONArray()
            .put(JSONObject().put("type", "text").put("text", originalText))
        for (url in images) {
            content.put(
                JSONObject()
                    .put("type", "image_url")
                    .put("image_url", JSONObject().put("url", url))
            )
        }
        return content
    }
}
