/*
 * Stores chat sessions as suspending calls, with a Flow over all of them for observers. Besides
 * upsert, lookup and delete by id, it renames a session, sets its pinned flag, raises or clears
 * its unread count, and touch records a preview text with a time.
 */
package com.callenia.flomo.data;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface ChatSessionDao {
    Object all(Continuation continuation);

    Flow allFlow();

    Object bumpUnread(String id, Continuation continuation);

    Object byId(String id, Continuation continuation);

    Object clearUnread(String id, Continuation continuation);

    Object delete(String id, Continuation continuation);

    Object rename(String id, String title, Continuation continuation);

    Object setPinned(String id, boolean pinned, Continuation continuation);

    Object touch(String id, String preview, long time, Continuation continuation);

    Object upsert(ChatSessionEntity chatSessionEntity, Continuation continuation);
}
