/*
 * Draws a contact's avatar: a non-blank avatarUri is loaded with Coil and cropped into a rounded
 * square, otherwise an AgentBotAvatar is drawn from the colour, style and state values.
 */
package com.callenia.flomo.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 联系人头像：优先自定义图片（avatarUri），回退 AgentBotAvatar。
 */
@Composable
fun ContactAvatar(
    avatarUri: String,
    color: Long,
    style: Int,
    size: Dp,
    modifier: Modifier = Modifier,
    state: BotAvatarState = BotAvatarState.Idle,
) {
    // A whitespace-only URI counts as absent and falls back to the bot avatar.
    if (avatarUri.isNotBlank()) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current).data(Uri.parse(avatarUri)).build(),
            contentDescription = "自定义头像",
            modifier = modifier.size(size).clip(RoundedCornerShape(0.24f * size)),
            contentScale = ContentScale.Crop,
        )
    } else {
        // state is used only in this branch; a colour of 0 means no theme colour (null), and the
        // style integer is resolved by BotAvatarStyle.of.
        AgentBotAvatar(
            sizeDp = size,
            state = state,
            modifier = modifier,
            themeColor = if (color == 0L) null else Color(color),
            style = BotAvatarStyle.of(style),
        )
    }
}
