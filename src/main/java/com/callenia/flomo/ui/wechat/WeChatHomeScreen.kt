/*
 * The WECHAT mode home: a messenger-style list of the chat sessions from ChatRepository, pinned ones
 * first and then the newest, each drawn by WeChatSessionItemsContent. The top bar opens the drawer
 * and starts a new chat.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.ChatSessionUpdatedAtDescending
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page

/** 微信风格首页：会话列表。 */
@Composable
fun WeChatHomeScreen(sink: NavSink, onOpenDrawer: () -> Unit) {
    // Collecting the StateFlow as state makes each new sessions list recompose the screen, and
    // that also re-runs the sort below.
    val sessions by ChatRepository.sessions.collectAsState()
    // 置顶在前，其余按更新时间倒序
    val items = remember(sessions) {
        // A descending sort on a Boolean puts true before false. Ties go to
        // ChatSessionUpdatedAtDescending, inside the pinned group too. For example, pinned A
        // updated at 1, unpinned B at 9 and pinned C at 5 give C, A, B. Because remember is keyed
        // on sessions, the sort runs only when the list changes.
        sessions.sortedWith(compareByDescending<ChatSession> { it.pinned }.then(ChatSessionUpdatedAtDescending()))
    }
    // The background comes before statusBarsPadding, so it also fills the status-bar strip while
    // the content starts below it.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer) { Icon(Icons.Outlined.Menu, "菜单") }
            // weight(1f) lets the title take the leftover width, which pushes the add button to
            // the far end.
            Text("消息", fontSize = 17.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            // newChat runs first, then the OpenPage(AgentChat) event goes to sink, so the chat
            // already exists when the page is requested.
            IconButton(onClick = {
                ChatRepository.newChat()
                sink.on(NavEvent.OpenPage(Page.AgentChat))
            }) { Icon(Icons.Outlined.Add, "新对话") }
        }
        HorizontalDivider()
        // Keys come from each session's id, and LazyColumn needs them to be unique. They keep each
        // row's remembered state with its session when a pin or an update moves it in the sorted
        // order.
        LazyColumn(Modifier.fillMaxSize()) {
            items(
                count = items.size,
                key = WeChatSessionItemsKeyAt({ (it as ChatSession).id }, items),
                contentType = WeChatSessionItemsContentTypeAt(WeChatSessionItemsNullContentType, items),
            ) { index -> WeChatSessionItemsContent(items, sink, index) }
        }
    }
}
