/*
 * Stores cloud file records with blocking calls, grouped by namespace, and lists the records
 * expired at a given now.
 */
package com.callenia.flomo.data

interface CloudFileDao {
    fun byId(id: String): CloudFileEntity?

    fun byNamespace(ns: String): List<CloudFileEntity>

    fun delete(id: String)

    fun deleteNamespace(ns: String)

    fun expired(now: Long): List<CloudFileEntity>

    fun upsert(entity: CloudFileEntity)
}
