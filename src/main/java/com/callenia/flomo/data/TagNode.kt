/*
 * Immutable tree node for a tag, holding its count, child nodes and expanded flag.
 */
package com.callenia.flomo.data

data class TagNode(
    val name: String,
    val count: Int,
    val children: List<TagNode> = emptyList(),
    val expanded: Boolean = false
)

/**
 * Builds the children of [parent] ("" = root) from tag path counts: a key is a child when it is
 * one "/" level below the parent; each level is sorted by count, highest first.
 */
fun buildTagTree(counts: Map<String, Int>, parent: String): List<TagNode> =
    counts.keys.filter {
        // A child is listed only under a key that was itself counted, so "读书/卡片笔记" does
        // not appear at all unless some memo also carries "读书" itself.
        if (parent.isEmpty()) !it.contains("/")
        else it.startsWith("$parent/") && it.substring(parent.length + 1).let { child -> child.isNotEmpty() && !child.contains('/') }
    }.map { child ->
        TagNode(child.substringAfterLast('/'), counts[child] ?: 0, buildTagTree(counts, child))
    }.sortedByDescending { node -> node.count }
