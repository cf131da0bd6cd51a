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
