/*
 * Adds one lazy-list item per member contact, each drawn as a rounded pill holding an avatar and
 * the contact's name. Tapping a pill passes that contact to the caller's callback.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.ui.components.ContactAvatar

/** One pill-shaped chip per member; tapping a chip hands its contact to [onPick]. */
internal fun LazyListScope.memberChipsRowItems(
	items: List<AgentContactEntity>,
	onPick: (AgentContactEntity) -> Unit,
) {
	// No key is passed, so items are identified by their position in the list.
	items(items) { entity ->
		Row(
			Modifier
				.clip(RoundedCornerShape(999.dp))
				.background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
				.clickable { onPick(entity) }
				.padding(horizontal = 4.dp, vertical = 3.dp),
			verticalAlignment = Alignment.CenterVertically
		) {
			// The avatar is 20.dp, which fits inside the chip's 3.dp vertical padding.
			ContactAvatar(entity.avatarUri, entity.tint, entity.avatarStyle, 20.dp)
			// The 6.dp gap after the avatar matches the text's 6.dp end padding, so the pill looks
			// balanced.
			Spacer(Modifier.width(6.dp))
			Text(
				entity.name, fontSize = 11.sp,
				color = MaterialTheme.colorScheme.onSurface,
				modifier = Modifier.padding(end = 6.dp)
			)
		}
	}
}
