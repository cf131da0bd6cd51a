/*
 * Draws the two sides of a chat: a user bubble with a row of attached image thumbnails above
 * optional text, and a container that holds assistant content. Both read LocalChatSkin when they
 * compose. When its wechat flag is set they take colors from the skin. Otherwise the user bubble
 * takes Material primaryContainer colors and the AI flow gets no backdrop at all.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.callenia.flomo.ui.wechat.LocalChatSkin

/**
 * 用户消息气泡：附件图片行在上，正文在下；tail 为 true 时右下角收窄。
 */
@Composable
fun UserMessageBubble(
    text: String,
    tail: Boolean = true,
    images: List<String> = emptyList(),
    modifier: Modifier = Modifier,
) {
    val skin = LocalChatSkin.current
    // Corner order is topStart, topEnd, bottomEnd, bottomStart, so with tail only the bottom-right
    // corner is 4dp; without it all four are 14dp.
    val shape = if (tail) RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp) else RoundedCornerShape(14.dp)
    // Container and text colors switch on the same flag, so the text color always comes from the
    // same source as its bubble.
    val container = if (skin.wechat) skin.selfBubble else MaterialTheme.colorScheme.primaryContainer
    val onC = if (skin.wechat) skin.onSelfBubble else MaterialTheme.colorScheme.onPrimaryContainer
    Surface(
        modifier = modifier,
        shape = shape,
        color = container,
    ) {
        Column {
            if (images.isNotEmpty()) {
                // The row gets 12dp bottom padding only when text is blank; otherwise the spacer
                // and the text's own padding make the gap, e.g. images plus "hi" give 0dp + 8dp +
                // 12dp = 20dp.
                LazyRow(
                    modifier = Modifier.padding(
                        start = 12.dp,
                        top = 12.dp,
                        end = 12.dp,
                        bottom = if (text.isBlank()) 12.dp else 0.dp,
                    ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each image string is the Coil model, cropped to a 52dp square with 10dp
                    // corners.
                    items(images) { img ->
                        AsyncImage(
                            model = img,
                            contentDescription = "附件",
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                if (text.isNotBlank()) Spacer(Modifier.height(8.dp))
            }
            // Empty or whitespace-only text draws nothing, so with no images the Surface has no
            // children.
            if (text.isNotBlank()) {
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = onC,
                    fontSize = 16.sp,
                    lineHeight = 26.sp,
                )
            }
        }
    }
}

/**
 * AI 回复流容器：微信皮肤下包在对方气泡色的圆角底板内，否则直接铺满宽度排版。
 */
@Composable
fun AiMessageFlow(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val skin = LocalChatSkin.current
    if (!skin.wechat) {
        // Without the wechat skin, content goes straight into a full-width Column with no padding
        // or background.
        Column(modifier = modifier.fillMaxWidth(), content = content)
    } else {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = skin.peerBubble,
        ) {
            // Padding sits inside the Surface, so the peer-bubble color also fills the 10dp and
            // 8dp margins around the content.
            Column(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                content = content,
            )
        }
    }
}
