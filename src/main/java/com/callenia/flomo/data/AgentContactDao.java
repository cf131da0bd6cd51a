/*
 * Stores contacts with blocking calls: list all of them, look one up by id or name, upsert, and
 * delete by id.
 */
package com.callenia.flomo.data;

import java.util.List;

public interface AgentContactDao {
    List<AgentContactEntity> all();

    AgentContactEntity byId(String id);

    AgentContactEntity byName(String name);

    void delete(String id);

    void upsert(AgentContactEntity agentContactEntity);
}
