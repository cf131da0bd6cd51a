/*
 * The drawer panel that FlomoApp slides in. In CHAT mode it holds the chat session list; in the
 * other modes a header with today's date, "全部笔记" (back to a clean Home), a menu with every page
 * that no screen opens, the most used tags and the latest memos. Closing the drawer and opening a
 * page go through the callbacks FlomoApp passes in.
 */
package com.callenia.flomo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.logic.today
import com.callenia.flomo.logic.topTags
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.plugin.UiMode
import com.callenia.flomo.ui.plugin.UiModePrefs

/** 抽屉菜单：每个页面一行（详情、群资料等需要参数的页面由各自的屏幕打开）。 */
private val drawerPages = listOf(
    Page.Search to "搜索", Page.Tags to "标签", Page.Review to "每日回顾", Page.Heat to "热力图",
    Page.AgentChat to "智能体", Page.Contacts to "联系人", Page.BotProfile to "机器人资料",
    Page.EndpointMgr to "智能体端点", Page.Artifacts to "工作区产物", Page.Mesh to "组网",
    Page.Qr to "扫码连接", Page.Settings to "设置",
)

@Composable
fun DrawerContent(
    page: Page,
    open: (Page) -> Unit,
    close: () -> Unit,
    resetHome: () -> Unit,
    openDetail: (Memo) -> Unit,
    openTag: (String) -> Unit,
) {
    if (UiModePrefs.mode == UiMode.CHAT) {
        ChatSessionList(closeDrawer = close, open = open)
        return
    }
    val context = LocalContext.current
    val repo = remember { MemoRepo.get(context) }
    val memos by repo.allMemos.collectAsState(initial = emptyList())
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(vertical = 12.dp)) {
        Text("flomo", Modifier.padding(horizontal = 20.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(today(), Modifier.padding(horizontal = 20.dp, vertical = 4.dp), fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        DrawerRow("全部笔记", page == Page.Home) { resetHome(); close() }
        drawerPages.forEach { (p, label) -> DrawerRow(label, page == p) { open(p) } }
        val tags = topTags(memos, 8)
        if (tags.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            DrawerSection("常用标签")
            tags.forEach { tag -> DrawerRow("#$tag", false) { openTag(tag) } }
        }
        if (memos.isNotEmpty()) {
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            DrawerSection("最近笔记")
            memos.take(5).forEach { memo -> DrawerRow(memo.title.ifBlank { memo.body }, false) { openDetail(memo) } }
        }
    }
}

@Composable
private fun DrawerSection(title: String) {
    Text(title, Modifier.padding(horizontal = 20.dp, vertical = 4.dp), fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun DrawerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
