/*
 * Builds the app's root screen and starts its launch-time work: preferences load during the first
 * composition, then two one-shot effects register memo capabilities, start optional background
 * loops and run a cloud pull and push, with a fallback server address tried for the session if the
 * push fails. Navigation lives in one NavState value that is only replaced by reducing NavEvents
 * sent through the shared NavSink. A single DrawerMotion progress from 0 to 1 drives the content
 * shift, the scrim, the drawer position and its shadow together. The capture overlay blurs the
 * content behind it and is drawn last, above everything else.
 */
package com.callenia.flomo.ui

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.capability.MemoCapabilities
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.data.SyncPolicy
import com.callenia.flomo.ilink.IlinkBotLoop
import com.callenia.flomo.ilink.IlinkSession
import com.callenia.flomo.net.NtfySubscriber
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.net.pb.RealtimePush
import com.callenia.flomo.net.pb.ServerAlias
import com.callenia.flomo.push.SyncScheduler
import com.callenia.flomo.ui.components.DrawerDragBinder
import com.callenia.flomo.ui.components.DrawerHaptics
import com.callenia.flomo.ui.components.DrawerMotion
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.components.TopTipHost
import com.callenia.flomo.ui.components.UpdateCheckHost
import com.callenia.flomo.ui.nav.CaptureSheet
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.NavState
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.nav.reduce
import com.callenia.flomo.ui.plugin.MotionPrefs
import com.callenia.flomo.ui.plugin.UiMode
import com.callenia.flomo.ui.plugin.UiModePrefs
import com.callenia.flomo.ui.screens.HomeSelectionState
import com.callenia.flomo.ui.theme.BrandGreen
import com.callenia.flomo.ui.theme.UiPrefs
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import kotlinx.coroutines.launch

/**
 * 应用根界面：主内容、侧滑抽屉、记录浮层与启动时的同步。
 *
 * 当前页面名通过 [rememberSaveable] 保存，重建后据此还原页面。
 */
@Composable
fun FlomoApp(
    currentThemeMode: Int = 0,
    onSetThemeMode: (Int) -> Unit,
    initialOpenCapture: Boolean = false,
    initialOpenReview: Boolean = false,
) {
    val context = LocalContext.current
    // 首次组合时加载各项偏好
    remember {
        // These loads run synchronously inside the first composition, before later code in this
        // function reads MotionPrefs, UiModePrefs and the other preferences; the block yields true
        // only so that remember has a value to keep, and it does not run again on recomposition.
        MotionPrefs.load(context)
        UiModePrefs.load(context)
        UiPrefs.load(context)
        AgentCoreManager.load(context)
        GroupChatPrefs.load(context)
        com.callenia.flomo.data.ChatRepository.init(context)
        true
    }
    val repo = remember { MemoRepo.get(context) }

    // Runs once per entry into composition. Capabilities are registered before the bot loop can
    // start, and the loop starts only when ilink is enabled and the stored token is non-blank.
    // runCatching lets a failure here end the effect quietly instead of propagating.
    LaunchedEffect(Unit) {
        MemoCapabilities.registerAll(repo)
        runCatching {
            if (AgentConfig.attach(context).ilinkEnabled && IlinkSession.token(context).isNotBlank()) {
                IlinkBotLoop.start(context)
            }
        }
    }

    LaunchedEffect(Unit) {
        runCatching { NtfySubscriber(context, NtfySubscriber.server(context), "flomo_review").start() }
        // A pull that throws counts as false. syncOk is true only when both the pull and the push
        // succeed.
        val pulled = runCatching { repo.pullFromCloud() }.getOrDefault(false)
        val pushed = repo.syncToCloud()
        var syncOk = pulled && pushed
        // The fallback is tried only when the push fails. If pulled is false and pushed is true,
        // syncOk stays false and no alias is tried.
        if (!pushed) {
            val config = SyncConfig
            if (!PbSdk.get(context).syncSignedIn) {
                syncOk = false
            } else {
                // 原地址推送失败时，尝试改用备用地址（仅本次会话）
                val alias = ServerAlias.aliasOf(config.currentUrl())
                // With no alias for the current URL, the sync counts as failed. Otherwise the
                // session override is set and PbSdk is reset, so the next pull and push go to the
                // alias, and both must succeed for syncOk to become true.
                syncOk = if (alias == null) false else runCatching {
                    config.overrideForSession(alias)
                    PbSdk.reset()
                    repo.pullFromCloud() && repo.syncToCloud()
                }.getOrDefault(false)
                if (syncOk) {
                    TopTip.show("原地址不可达，已改用备用地址连接（本次有效）")
                    if (config.currentRealtime()) {
                        runCatching { RealtimePush.start(context) }
                    }
                } else {
                    // On failure, the override is cleared and PbSdk is reset again, so later calls
                    // go back to the configured address.
                    config.overrideForSession(null)
                    PbSdk.reset()
                    TopTip.show("云同步不可达：笔记先存本机，恢复后自动补推", false)
                }
            }
        }
        // The policy is loaded before the result is recorded and the scheduler applied. Because
        // all three share one runCatching, a throw in an earlier call skips the later ones.
        runCatching {
            SyncPolicy.load(context)
            SyncPolicy.markSync(context, syncOk)
            SyncScheduler.apply(context)
        }
    }

    val initial = NavState.initial(review = initialOpenReview, capture = initialOpenCapture)
    // Only the page name survives activity recreation. Other NavState fields, such as the overlay,
    // restart from initial.
    var savedPageName by rememberSaveable { mutableStateOf(initial.page.name) }
    // The saved name is turned back into a Page with valueOf, so it must match a Page constant.
    var nav by remember { mutableStateOf(initial.copy(page = Page.valueOf(savedPageName))) }
    val scope = rememberCoroutineScope()
    // Passing a lambda means DrawerMotion reads the drawerMotion preference each time it asks, not
    // once at creation.
    val motion = remember { DrawerMotion { MotionPrefs.drawerMotion } }
    DrawerDragBinder(motion)
    DrawerHaptics(motion, { MotionPrefs.haptics })

    val sink = remember(scope, motion) {
        // Every event replaces the whole nav value through reduce. OpenPage also starts closing
        // the drawer in the background, so callers that open a page need not close it themselves.
        NavSink { event ->
            nav = reduce(nav, event)
            // 打开新页面时收起抽屉
            if (event is NavEvent.OpenPage) {
                scope.launch { motion.close() }
            }
        }
    }

    fun open(target: Page) {
        sink.on(NavEvent.OpenPage(target))
    }

    val page = nav.page
    // Runs after each successful composition, keeping the saveable name in step with whatever page
    // the reducer produced.
    SideEffect { savedPageName = nav.page.name }

    BackHandler(enabled = page != Page.Home) { sink.on(NavEvent.Back) }
    // This handler is registered after the page one, so while the drawer is open Back closes the
    // drawer first. It is off during a drag so the gesture can finish.
    BackHandler(enabled = motion.progress > 0f && !motion.dragging) {
        scope.launch { motion.close() }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, a 400dp-wide screen gives a 312dp drawer.
        val drawerWidth = maxWidth * 0.78f
        val density = LocalDensity.current
        val drawerWidthPx = remember(drawerWidth) { with(density) { drawerWidth.toPx() } }
        // 仅在首页（或聊天模式下的 AgentChat 页）允许侧滑打开抽屉
        val swipeEnabled = page == Page.Home || (UiModePrefs.mode == UiMode.CHAT && page == Page.AgentChat)

        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    val progress = motion.progress
                    // At full progress the content shifts by 30% of the drawer width, about 93.6dp
                    // for a 312dp drawer. With the motion preference off, it stays put.
                    translationX = if (MotionPrefs.drawerMotion) drawerWidthPx * 0.3f * progress else 0f
                }
                .pointerInput(swipeEnabled, drawerWidthPx) {
                    // The pointerInput key includes swipeEnabled, so the gesture block restarts
                    // when swiping is turned on or off. When it is off, the block returns without
                    // listening.
                    if (!swipeEnabled) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { motion.settle() } },
                        onDragCancel = { scope.launch { motion.settle() } },
                    ) { change, dragAmount ->
                        change.consume()
                        // The drag is normalised to drawer widths. Dragging 156px on a 312px
                        // drawer adds 0.5 to progress, and settle decides where it rests on
                        // release or cancel.
                        motion.dragBy(dragAmount / drawerWidthPx)
                    }
                }
        ) {
            Surface(color = MaterialTheme.colorScheme.background) {
                var blurProgress by remember { mutableStateOf(0f) }
                // Keyed on whether an overlay exists, so the animation restarts only when the
                // sheet opens or closes. It starts from the current blurProgress, so an
                // interrupted animation continues from where it was.
                LaunchedEffect(nav.overlay != null) {
                    val target = if (nav.overlay != null) 1f else 0f
                    animate(blurProgress, target) { value, _ -> blurProgress = value }
                }
                // 记录浮层打开时模糊背景（Android 12+）
                val blurModifier = if (blurProgress > 0.01f && Build.VERSION.SDK_INT >= 31) {
                    Modifier.graphicsLayer {
                        // The radius reaches 24 at full progress and is floored at 0.5. If
                        // creating the effect throws, the effect is set to null and the layer
                        // draws unblurred.
                        val radius = (blurProgress * 24f).coerceAtLeast(0.5f)
                        renderEffect = runCatching {
                            RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
                                .asComposeRenderEffect()
                        }.getOrNull()
                    }
                } else {
                    Modifier
                }
                Box(Modifier.fillMaxSize().then(blurModifier)) {
                    Column(Modifier.fillMaxSize().systemBarsPadding()) {
                        Box(Modifier.weight(1f)) {
                            AppRouter(
                                page, nav, repo, sink, currentThemeMode, onSetThemeMode,
                                { scope.launch { motion.open() } },
                            )
                        }
                    }
                    // The add button appears only on the home page in note mode. The interaction
                    // source and press scale are set up before the selection check, so they are
                    // kept while the button is hidden.
                    if (page == Page.Home && UiModePrefs.mode == UiMode.NOTE) {
                        val interaction = remember { MutableInteractionSource() }
                        val pressed by interaction.collectIsPressedAsState()
                        val fabScale by animateFloatAsState(
                            if (pressed) 0.88f else 1f,
                            spring(stiffness = 1500f),
                            label = "fabScale",
                        )
                        if (!HomeSelectionState.selectMode) {
                            // Dispatching ShowCapture sets nav.overlay. That starts the blur
                            // animation and makes CaptureSheetHost appear.
                            FloatingActionButton(
                                onClick = { sink.on(NavEvent.ShowCapture(CaptureSheet())) },
                                modifier = Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(end = 24.dp, bottom = 24.dp)
                                    .size(56.dp)
                                    .graphicsLayer {
                                        scaleX = fabScale
                                        scaleY = fabScale
                                    },
                                containerColor = BrandGreen,
                                contentColor = Color.White,
                                interactionSource = interaction,
                            ) {
                                Icon(Icons.Filled.Add, contentDescription = null)
                            }
                        }
                    }
                    // Both hosts sit inside the blurred box, so they blur along with the content
                    // while the overlay is open.
                    TopTipHost()
                    UpdateCheckHost()
                }
            }
        }

        // 抽屉打开时的遮罩，点击收起
        val progress = motion.progress
        // The scrim exists only above a tiny progress. Its 16% black is scaled by progress, and it
        // covers the content so that a tap closes the drawer instead of reaching the content.
        if (progress > 0.005f) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = progress }
                    .background(Color.Black.copy(alpha = 0.16f))
                    .pointerInput(Unit) {
                        detectTapGestures { scope.launch { motion.close() } }
                    }
            )
        }

        // The box is 8dp wider than the drawer to hold the edge shadow. translationX moves it by
        // its full width at progress 0 and by 0 at progress 1. For a 320dp box at progress 0.25,
        // it sits 240dp off to the left.
        Box(
            Modifier
                .fillMaxHeight()
                .width(drawerWidth + 8.dp)
                .graphicsLayer { translationX = -size.width * (1f - motion.progress) }
        ) {
            Surface(
                modifier = Modifier.fillMaxHeight().width(drawerWidth),
                color = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ) {
                Column(Modifier.fillMaxSize().systemBarsPadding()) {
                    // Detail and tag taps close the drawer themselves, because only OpenPage does
                    // that inside the sink. The close is launched before the event is sent but
                    // runs asynchronously. ResetHome, as written here, leaves the drawer as it is.
                    DrawerContent(
                        page,
                        ::open,
                        { scope.launch { motion.close() } },
                        { sink.on(NavEvent.ResetHome) },
                        { memo ->
                            scope.launch { motion.close() }
                            sink.on(NavEvent.OpenDetail(memo))
                        },
                        { tag ->
                            scope.launch { motion.close() }
                            sink.on(NavEvent.OpenTag(tag))
                        },
                    )
                }
            }
            // 抽屉右缘阴影
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(8.dp)
                    .graphicsLayer { alpha = motion.progress }
                    .background(
                        Brush.horizontalGradient(listOf(Color.Black.copy(alpha = 0.1f), Color.Transparent))
                    )
            )
        }
    }

    // Drawn after the BoxWithConstraints, the sheet sits above the drawer and scrim and outside
    // the blurred layer.
    nav.overlay?.let { overlay ->
        CaptureSheetHost(repo, overlay, sink, scope)
    }
}
