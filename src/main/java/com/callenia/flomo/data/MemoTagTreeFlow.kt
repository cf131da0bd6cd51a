/*
 * Counts memos under every tag path prefix and builds a tag tree from those counts.
 */
package com.callenia.flomo.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Flow<List<Memo>> → Flow<List<TagNode>> 标签树构建 */
fun Flow<List<Memo>>.toTagTree(): Flow<List<TagNode>> =
    map { memos ->
        val counts = mutableMapOf<String, Int>()
        for (m in memos) { val seen = mutableSetOf<String>(); for (t in m.tags) {
            var path = ""
            for (p in t.split("/")) {
                path = if (path.isEmpty()) p else "$path/$p"
                // For tag "a/b", both "a" and "a/b" gain one, so a parent path also counts memos
                // tagged with its children.
                if (seen.add(path)) counts[path] = (counts[path] ?: 0) + 1
            }
        } }
        buildTagTree(counts, "")
    }
