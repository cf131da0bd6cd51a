/*
 * The pure rules that memo lists and cloud pulls rest on: tag counts (flat and by prefix),
 * the pull decision for one remote record, and the dedupe plan.
 */
package com.callenia.flomo.logic

import com.callenia.flomo.data.Memo
import org.junit.Assert.assertEquals
import org.junit.Test

class LogicTest {
    /**
     * Each memo gets the title m plus its id and the given tags.
     */
    private fun memo(id: Int, vararg tags: String) = Memo(id = id, title = "m$id", tags = tags.toList(), timeText = "")

    @Test fun tagCountsOrderByCountThenName() {
        val memos = listOf(memo(1, "b", "a"), memo(2, "a"), memo(3, "c"))
        // Tag a appears in memos 1 and 2, giving 2. Tags b and c tie at 1 and are ordered by name.
        // topTags keeps the first two.
        assertEquals(listOf("a" to 2, "b" to 1, "c" to 1), tagCounts(memos))
        assertEquals(listOf("a", "b"), topTags(memos, 2))
    }

    @Test fun tagTreeCountsEveryPrefix() {
        val memos = listOf(memo(1, "a/b"), memo(2, "a/b"), memo(3, "a/c"))
        // Every prefix is counted: a gets 3, from two a/b memos and one a/c.
        assertEquals(listOf("a" to 3, "a/b" to 2, "a/c" to 1), tagCountsTree(memos))
    }

    @Test fun pullDecisionByKeyThenFingerprint() {
        val byKey = mapOf("k1" to 1)
        val byFp = mapOf(fingerprintOf("t", 5L) to 9)
        // The cases are as follows. A known key skips. An unknown key inserts under that key. With
        // an empty key, a known fingerprint (t, 5) adopts local id 9 with the new key from the
        // lambda, and an unknown one inserts as legacy.
        assertEquals(PullDecision.Skip, decidePull("k1", "t", 5L, byKey, byFp) { "new" })
        assertEquals(PullDecision.Insert("k2"), decidePull("k2", "t", 5L, byKey, byFp) { "new" })
        assertEquals(PullDecision.Adopt(9, "new"), decidePull("", "t", 5L, byKey, byFp) { "new" })
        assertEquals(PullDecision.InsertLegacy("new"), decidePull("", "u", 5L, byKey, byFp) { "new" })
    }

    @Test fun dedupeKeepsSmallestId() {
        // Ids 3, 7 and 8 share (t, 1), so 3, the smallest, stays and 7 and 8 are returned. Id 4
        // has no duplicate.
        val plan = dedupePlan(listOf(Triple(7, "t", 1L), Triple(3, "t", 1L), Triple(4, "u", 1L), Triple(8, "t", 1L)))
        assertEquals(listOf(7, 8), plan)
    }
}
