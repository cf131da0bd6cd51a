/*
 * Pure merge rules for pulling cloud records. A title-plus-created fingerprint links keyless
 * remote records to local rows. decidePull maps one remote record to a PullDecision, and
 * dedupePlan lists surplus ids that share a fingerprint.
 */
package com.callenia.flomo.logic

/** 指纹（标题 + 时间），用于匹配跨设备的旧记录 */
fun fingerprintOf(title: String, created: Long): String = "$title|$created"

/**
 * 拉取归并决策：云端一条记录，本地该怎么落。
 * - 远端只产生新增，绝不删本地；本地独有一律保留。
 * - 无 cloudKey 的旧记录 + 指纹命中遗孤 → 采纳（绑定新 key）。
 */
fun decidePull(
    remoteCloudKey: String,
    title: String,
    created: Long,
    localIdByKey: Map<String, Int>,
    localIdByFingerprint: Map<String, Int>,
    newKey: () -> String,
): PullDecision {
    // A blank key skips both key checks and falls through to fingerprint matching.
    if (remoteCloudKey.isNotBlank() && remoteCloudKey in localIdByKey) return PullDecision.Skip
    if (remoteCloudKey.isNotBlank()) return PullDecision.Insert(remoteCloudKey)
    // 旧版（无 cloudKey）：指纹匹配遗孤则采纳，否则为真正的新本地记录
    val orphanId = localIdByFingerprint[fingerprintOf(title, created)]
    // newKey is invoked only on the keyless path, exactly once per call.
    return if (orphanId != null) PullDecision.Adopt(orphanId, newKey())
    else PullDecision.InsertLegacy(newKey())
}

/**
 * 去重计划纯函数：每个 (title, created) 指纹保留最早（id 最小）的一条，其余返回待删 id。
 * 用于清理库内"指纹相同"的重复。
 */
fun dedupePlan(local: List<Triple<Int, String, Long>>): List<Int> {
    val seen = HashMap<String, Int>()
    val toDelete = mutableListOf<Int>()
    // Sorting by id means the smallest id is always the one kept. For example, ids 7 and 3 with
    // equal fingerprints delete 7.
    for ((id, c, last) in local.sortedBy { it.first }) {
        val fp = fingerprintOf(c, last)
        if (fp in seen) toDelete += id else seen[fp] = id
    }
    return toDelete
}
