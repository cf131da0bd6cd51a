/*
 * Wraps one realtime record change as a topic, an action and the record's raw JSON text.
 */
package com.callenia.flomo.net.pb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

data class PbRecordEvent(val topic: String, val action: String, val recordJson: String) {
    /** 记录的完整 JSON 对象 */
    fun record(): JsonObject = Json.parseToJsonElement(recordJson).jsonObject
}
