/*
 * Describes one row of kb_vectors: a memo's embedding bytes keyed by memoId, with its dimension,
 * content hash and embed time, and an index on cloudKey.
 */
package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 笔记向量缓存。
 *
 * 把每条笔记的 embedding 持久化到独立表 `kb_vectors`，与 Memo 解耦。
 *
 * @property memoId       对应 [Memo.id]（主键）
 * @property cloudKey     冗余存放云端 cloudKey
 * @property dim          向量维度
 * @property vec          向量的二进制字节
 * @property contentHash  embedding 时笔记内容的 hash
 * @property embeddedAt   最近一次 embed 完成的毫秒时间戳
 */
@Entity(
    tableName = "kb_vectors",
    indices = [Index(value = ["cloudKey"])],
)
data class KbVectorEntity(
    @PrimaryKey
    val memoId: Long,
    val cloudKey: String,
    val dim: Int,
    val vec: ByteArray,
    val contentHash: Long,
    val embeddedAt: Long,
) {
    // ByteArray 字段默认 equals 走引用比较；
    // 这里改为按内容比较（Room 反序列化后新建数组，引用永远不同）。
    override fun equals(other: Any?): Boolean {
        if (other !is KbVectorEntity) return false
        // Two entities with the same memoId and the same bytes are equal even when their dim,
        // cloudKey, contentHash or embeddedAt differ.
        return memoId == other.memoId && vec.contentEquals(other.vec)
    }

    /**
     * Hashing memoId alone agrees with equals, because equal entities always share a memoId.
     */
    override fun hashCode(): Int {
        return memoId.hashCode()
    }
}
