/*
 * Stores memos as suspending calls: insert, update, delete and read by id, soft delete and
 * restore, appending text to a body, and random picks overall, by tag or by anniversary. Two Flows
 * expose all memos and the deleted ones, and a cloud key can be set on a memo and used to find its
 * id.
 */
package com.callenia.flomo.data;

import java.util.List;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface MemoDao {
    Object appendBody(int id, String text, Continuation continuation);

    Object count(Continuation continuation);

    Object delete(MemoEntity memoEntity, Continuation continuation);

    Flow deletedFlow();

    Object findIdByCloudKey(String cloudKey, Continuation continuation);

    Flow getAllFlow();

    Object getById(int id, Continuation continuation);

    Object insert(MemoEntity memoEntity, Continuation continuation);

    Object random(Continuation continuation);

    Object randomAnniversary(String monthDay, long before, Continuation continuation);

    Object randomByTag(String tag, Continuation continuation);

    Object restore(int id, Continuation continuation);

    Object setCloudKey(int id, String cloudKey, Continuation continuation);

    Object softDelete(int id, long deletedAt, Continuation continuation);

    /**
     * Applies one deletedAt time to every id in the list, where softDelete marks a single id.
     */
    Object softDeleteMany(List<Integer> ids, long deletedAt, Continuation continuation);

    Object update(MemoEntity memoEntity, Continuation continuation);
}
