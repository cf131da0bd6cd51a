/*
 * Stores contacts with blocking calls: list all of them, look one up by id or name, upsert, and
 * delete by id.
 */
package com.callenia.flomo.data

interface AgentContactDao {
    fun all(): List<AgentContactEntity>

    fun byId(id: String): AgentContactEntity?

    fun byName(name: String): AgentContactEntity?

    fun delete(id: String)

    fun upsert(entity: AgentContactEntity)
}
