package com.callenia.flomo.logic

/** 拉取归并结果 */
sealed interface PullDecision {
    /** 本地已有该 cloudKey，跳过（幂等）*/
    data object Skip : PullDecision
    /** 云端带 cloudKey 的新记录，直接插入 */
    data class Insert(val cloudKey: String) : PullDecision
    /** 旧版（无 cloudKey）记录，用新 key 插入 */
    data class InsertLegacy(val newCloudKey: String) : PullDecision
    /** 本地指纹命中遗孤，采纳并绑定新 key */
    data class Adopt(val localId: Int, val cloudKey: String) : PullDecision
}
