/*
 * Stores vector index entries as suspending calls, parallel to KbLexicalDao; entries are removed
 * by a list of Long memo ids, not int ids.
 */
package com.callenia.flomo.data

interface KbVectorDao {
    suspend fun all(): List<KbVectorEntity>

    suspend fun clear()

    suspend fun count(): Int

    suspend fun deleteByMemoIds(memoIds: List<Long>)

    suspend fun upsert(entity: KbVectorEntity)
}
