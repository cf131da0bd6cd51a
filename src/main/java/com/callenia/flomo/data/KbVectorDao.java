/*
 * Stores vector index entries as suspending calls, parallel to KbLexicalDao; entries are removed
 * by a list of Long memo ids, not int ids.
 */
package com.callenia.flomo.data;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface KbVectorDao {
    Object all(Continuation continuation);

    Object clear(Continuation continuation);

    Object count(Continuation continuation);

    Object deleteByMemoIds(List<Long> memoIds, Continuation continuation);

    Object upsert(KbVectorEntity kbVectorEntity, Continuation continuation);
}
