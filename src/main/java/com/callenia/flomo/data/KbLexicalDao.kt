/*
 * Stores lexical index entries as suspending calls; entries are removed by a list of Long memo
 * ids, while MemoDao uses int ids.
 */
package com.callenia.flomo.data

interface KbLexicalDao {
    suspend fun all(): List<KbLexicalEntity>

    suspend fun clear()

    suspend fun count(): Int

    suspend fun deleteByMemoIds(memoIds: List<Long>)

    suspend fun upsert(entity: KbLexicalEntity)
}
