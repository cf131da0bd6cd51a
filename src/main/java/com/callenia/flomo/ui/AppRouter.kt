/*
 * Maps the current Page to the composable that renders it, inside an AnimatedContent that
 * cross-fades between pages. Most screens receive the shared MemoRepo and NavSink directly, while
 * NavState supplies per-page inputs such as the pending tag, date, detail memo, contact id and
 * group id. Home and AgentChat are rendered by whatever mode UiModeRegistry reports as current at
 * composition time. Detail wraps the sink so a delete request removes the memo from the repo
 * before the event travels upward.
 */
package com.callenia.flomo.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.chat.GroupInfoPage
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.NavState
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.plugin.UiModeRegistry
import com.callenia.flomo.ui.screens.AgentScreen
import com.callenia.flomo.ui.screens.ArtifactsScreen
import com.callenia.flomo.ui.screens.BotProfileScreen
import com.callenia.flomo.ui.screens.ContactsScreen
import com.callenia.flomo.ui.screens.DetailScreen
import com.callenia.flomo.ui.screens.HeatmapScreen
import com.callenia.flomo.ui.screens.IlinkScreen
import com.callenia.flomo.ui.screens.MeshScreen
import com.callenia.flomo.ui.screens.QrScreen
import com.callenia.flomo.ui.screens.ReviewScreen
import com.callenia.flomo.ui.screens.SearchScreen
import com.callenia.flomo.ui.screens.SettingsScreen
import com.callenia.flomo.ui.screens.TagsScreen
import com.callenia.flomo.ui.screens.TrashScreen
import com.callenia.flomo.ui.screens.settings.AccountScreen
import com.callenia.flomo.ui.screens.settings.CloudSyncScreen
import com.callenia.flomo.ui.screens.settings.ProvidersScreen
import com.callenia.flomo.ui.screens.settings.WebDavScreen

/**
 * Core 侧页面路由：负责所有页面的渲染切换（淡入 200ms / 淡出 150ms）。
 *
 * Home / AgentChat 两个页面不直接渲染，而是通过 [UiModeRegistry] 当前模式的
 * `HomeContent(...)` / `AgentChatContent(...)` 委托渲染。
 */
@Composable
fun AppRouter(
    page: Page,
    nav: NavState,
    repo: MemoRepo,
    sink: NavSink,
    mode: Int,
    onDarkModeChange: (Int) -> Unit,
    onOpenDrawer: () -> Unit,
) {
    // Content is built from the lambda's p, not from page, so a page that is fading out keeps
    // rendering its own branch while the new one fades in.
    AnimatedContent(targetState = page,
        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(150)) },
        label = "page") { p ->
        when (p) {
            // The pending tag and date from NavState are passed on each composition, so Home can
            // apply whatever filter was requested before navigating here.
            Page.Home -> UiModeRegistry.current().HomeContent(
                repo, sink,
                pendingTag = nav.pendingTag, pendingDate = nav.pendingDate,
                onOpenDrawer,
            )
            Page.Tags -> TagsScreen(repo, sink)
            Page.Search -> SearchScreen(repo, sink)
            Page.Review -> ReviewScreen(repo, sink)
            Page.Heat -> HeatmapScreen(repo, sink)

            // When nav.detail is null, let yields null and this branch draws nothing, leaving an
            // empty page.
            Page.Detail -> nav.detail?.let { d ->
                // 删除当前详情时先从仓库删掉该 memo，再把事件交给上层
                val localSink = remember(repo, d, sink) {
                    NavSink { ev ->
                        if (ev == NavEvent.DeleteDetail) repo.delete(d)
                        sink.on(ev)
                    }
                }
                DetailScreen(d, repo, localSink)
            }
            Page.Trash -> TrashScreen(repo, sink)
            Page.Qr -> QrScreen(sink)

            Page.Agent -> AgentScreen(sink)
            Page.AgentChat -> UiModeRegistry.current().AgentChatContent(sink, onOpenDrawer)
            Page.Ilink -> IlinkScreen(sink)

            // The dark mode value and its callback are used only by the Settings page.
            Page.Settings -> SettingsScreen(repo, sink, mode, onDarkModeChange)
            Page.Providers -> ProvidersScreen(sink)
            Page.Account -> AccountScreen(sink)
            Page.CloudSync -> CloudSyncScreen(repo, sink)
            Page.WebDav -> WebDavScreen(repo, sink)

            Page.Mesh -> MeshScreen()
            Page.Artifacts -> {
                // NavEvent 回调直接复用 sink.on
                val onEvent: (NavEvent) -> Unit = remember(sink) { { sink.on(it) } }
                ArtifactsScreen(onEvent = onEvent)
            }

            Page.BotProfile -> BotProfileScreen(sink)
            // The pending contact id is used only as the screen's initial search query.
            Page.Contacts -> ContactsScreen(initialQuery = nav.pendingContactId, sink = sink)
            // 没有待打开的群时退回 Home 内容
            Page.GroupInfo -> nav.pendingGroupId?.let { gid ->
                GroupInfoPage(groupId = gid, sink = sink)
            } ?: UiModeRegistry.current().HomeContent(
                repo, sink,
                pendingTag = nav.pendingTag, pendingDate = nav.pendingDate,
                onOpenDrawer,
            )
            Page.EndpointMgr -> com.callenia.flomo.ui.screens.EndpointsScreen(sink)
        }
    }
}
