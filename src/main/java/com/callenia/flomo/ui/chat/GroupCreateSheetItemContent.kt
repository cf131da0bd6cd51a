/*
 * Draws one contact row in the group-creation list: avatar, name, a subtitle, and a check or add
 * icon showing whether the contact's id is in the shared selection. Tapping the row toggles that
 * membership through ToggleContactSelection, so the next recomposition flips the icon and its
 * tint.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.ui.components.ContactAvatar

public class GroupCreateSheetItemContent(
	private val items: List<AgentContactEntity>,
	private val selected: MutableState<Set<String>>,
) {
	@Composable
	public operator fun invoke(scope: LazyItemScope, index: Int) {
		val c = items[index]
		// Reading the state here subscribes this row to selection changes, so it recomposes
		// whenever the set changes.
		val sel = selected.value.contains(c.id)
		// The click handler is remembered with sel and c as keys, so after a toggle a fresh
		// handler captures the new flag; a stale one would keep adding instead of removing.
		Row(
			verticalAlignment = Alignment.CenterVertically,
			modifier = Modifier
				.fillMaxWidth()
				.clickable(onClick = remember(sel, c) { ToggleContactSelection(selected, sel, c) })
				.padding(vertical = 6.dp),
		) {
			ContactAvatar(c.avatarUri, c.tint, c.avatarStyle, 32.dp)
			Spacer(Modifier.width(10.dp))
			// The weighted column takes the space left between avatar and icon, so the icon keeps
			// its place at the right edge.
			Column(Modifier.weight(1f)) {
				Text(c.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
				// Falls back to the core type when no role is set.
				Text(
					if (c.role.isBlank()) c.coreType else c.role,
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					fontSize = 10.sp,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
			Icon(
				if (sel) Icons.Filled.Check else Icons.Outlined.Add,
				contentDescription = null,
				modifier = Modifier.size(18.dp),
				tint = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
			)
		}
	}
}
