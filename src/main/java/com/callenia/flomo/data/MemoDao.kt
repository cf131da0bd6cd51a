/*
 * Stores memos as suspending calls: insert, update, delete and read by id, soft delete and
 * restore, appending text to a body, and random picks overall, by tag or by anniversary. Two Flows
 * expose all memos and the deleted ones, and a cloud key can be set on a memo and used to find its
 * id.
 */
package com.callenia.flomo.data

import kotlinx.coroutines.flow.Flow

interface MemoDao {
    suspend fun appendBody(id: Int, text: String)

    suspend fun count(): Int

    suspend fun delete(entity: MemoEntity)

    fun deletedFlow(): Flow<List<MemoEntity>>

    suspend fun findIdByCloudKey(cloudKey: String): Int?

    fun getAllFlow(): Flow<List<MemoEntity>>

    suspend fun getById(id: Int): MemoEntity?

    suspend fun insert(entity: MemoEntity): Long

    suspend fun random(): MemoEntity?

    suspend fun randomAnniversary(monthDay: String, before: Long): MemoEntity?

    suspend fun randomByTag(tag: String): MemoEntity?

    suspend fun restore(id: Int)

    suspend fun setCloudKey(id: Int, cloudKey: String)

    suspend fun softDelete(id: Int, deletedAt: Long)

    /**
     * Applies one deletedAt time to every id in the list, where softDelete marks a single id.
     */
    suspend fun softDeleteMany(ids: List<Int>, deletedAt: Long)

    suspend fun update(entity: MemoEntity)
}
