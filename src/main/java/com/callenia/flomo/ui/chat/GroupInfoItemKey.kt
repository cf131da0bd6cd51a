/*
 * Maps a list index to the key function's result for that contact; an out-of-range index throws.
 */
package com.callenia.flomo.ui.chat

import com.callenia.flomo.data.AgentContactEntity

public class GroupInfoItemKey(
	private val key: (AgentContactEntity) -> Any,
	private val items: List<AgentContactEntity>,
) : (Int) -> Any {
	override operator fun invoke(index: Int): Any = key(items[index])
}
