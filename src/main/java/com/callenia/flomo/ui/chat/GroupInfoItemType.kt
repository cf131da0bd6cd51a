/*
 * Maps a list index to the content type of the contact there; an out-of-range index throws.
 */
package com.callenia.flomo.ui.chat

import com.callenia.flomo.data.AgentContactEntity

public class GroupInfoItemType(
	private val contentType: (AgentContactEntity) -> Any?,
	private val items: List<AgentContactEntity>,
) : (Int) -> Any? {
	override operator fun invoke(index: Int): Any? = contentType(items[index])
}
