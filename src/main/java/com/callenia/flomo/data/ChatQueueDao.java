/*
 * Stores queued chat items as suspending calls, with a Flow over all items for observers; entries
 * are upserted, deleted by id, or cleared for a whole session.
 */
package com.callenia.flomo.data;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface ChatQueueDao {
    Object all(Continuation continuation);

    Flow allFlow();

    Object clearSession(String sessionId, Continuation continuation);

    Object delete(String id, Continuation continuation);

    Object upsert(ChatQueueEntity chatQueueEntity, Continuation continuation);
}
