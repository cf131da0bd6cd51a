package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 知识库词法检索表 kb_lexical 的一行，以 memoId 为主键。
 */
@Entity(tableName = "kb_lexical")
data class KbLexicalEntity(
    @PrimaryKey val memoId: Long,
    val cloudKey: String,
    val terms: String,
    val contentHash: Long,
    val updatedAt: Long
)
