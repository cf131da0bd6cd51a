/*
 * Stores lexical index entries as suspending calls; entries are removed by a list of Long memo
 * ids, while MemoDao uses int ids.
 */
package com.callenia.flomo.data;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface KbLexicalDao {
    Object all(Continuation continuation);

    Object clear(Continuation continuation);

    Object count(Continuation continuation);

    Object deleteByMemoIds(List<Long> memoIds, Continuation continuation);

    Object upsert(KbLexicalEntity kbLexicalEntity, Continuation continuation);
}
