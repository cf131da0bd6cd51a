/*
 * Renders the settings page: an account row, then grouped cards for sync, AI, appearance, data and
 * about. Most rows only send NavEvent.OpenPage or NavEvent.Back through the NavSink, so the caller
 * owns navigation. Appearance choices are written straight to UiPrefs, UiModePrefs and MotionPrefs
 * with the context. Dark mode, by contrast, comes in as a parameter and goes out through a
 * callback. Local Compose state drives the update dialog, the collapsible advanced card, the code
 * font dialog and the export format. Exporting takes two steps: startExport records the format and
 * opens the system create-document picker, and the picker's result starts exportToUri in a
 * coroutine.
 */
package com.callenia.flomo.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.NightsStay
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Vibration
import androidx.compose.material.icons.outlined.WavingHand
import androidx.compose.material.icons.outlined.WebStories
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.net.pb.PbSession
import com.callenia.flomo.ui.components.Avatar
import com.callenia.flomo.ui.components.CodeFonts
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.components.UpdateCheckHost
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.plugin.MotionPrefs
import com.callenia.flomo.ui.plugin.UiMode
import com.callenia.flomo.ui.plugin.UiModePrefs
import com.callenia.flomo.ui.screens.settings.SettingRow
import com.callenia.flomo.ui.screens.settings.SettingsCard
import com.callenia.flomo.ui.screens.settings.SectionGroup
import com.callenia.flomo.ui.theme.DensityLevel
import com.callenia.flomo.ui.theme.RadiusLevel
import com.callenia.flomo.ui.theme.Spacing
import com.callenia.flomo.ui.theme.ThemePresets
import com.callenia.flomo.ui.theme.UiPrefs
import com.callenia.flomo.util.AvatarStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** 账号行：头像(或首字/默认图标) + 用户名 + 未登录标记 + 》 */
@Composable
fun AccountEntryRow(onClick: () -> Unit) {
    val ctx = LocalContext.current
    // The avatar model is remembered without a key, so it is read once while this row stays in
    // composition; a change made elsewhere shows only after the row is composed again.
    val avatar = remember { AvatarStore.displayModel(ctx) }
    // Login state and display name come from the shared PbSession flow, so the row redraws
    // whenever the session changes.
    val session by PbSession.session.collectAsState()
    // A Unit key makes initialisation run once each time the row enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { PbSession.ensureInit(ctx) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clickable { onClick() }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // There are three cases: logged in with a stored avatar shows the cropped round image,
        // logged in without one shows an initial, and logged out shows a generic person icon.
        if (session.loggedIn && avatar != null) {
            /* 已登录且有头像时显示头像 */
            AsyncImage(model = avatar, contentDescription = "头像",
                modifier = Modifier.size(30.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        } else if (session.loggedIn) {
            // take(1) keeps at most the first character, for example "Alice" becomes "A"; an empty
            // name gives an empty string rather than failing.
            Avatar(session.name.take(1), 30.dp, 13)
        } else {
            Icon(Icons.Outlined.Person, "账号", Modifier.size(20.dp), MaterialTheme.colorScheme.onSurface)
        }
        Spacer(Modifier.size(12.dp))
        // weight(1f) lets the name take all the space left over, which pushes the logged-out label
        // and the chevron to the right edge; long names are cut to one line.
        Text(session.name, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1)
        // The logged-out label and its trailing gap appear only when there is no session, so a
        // logged-in row ends directly in the chevron.
        if (!session.loggedIn) {
            Text("未登录", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.size(8.dp))
        }
        Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Builds the whole settings page. darkMode is one of 0, 1 or 2 and is only displayed here; a
 * choice is reported through onDarkModeChange, and the caller must feed the new value back in for
 * the chip to move.
 */
@Composable
fun SettingsScreen(
    repo: MemoRepo,
    sink: NavSink,
    darkMode: Int,
    onDarkModeChange: (Int) -> Unit
) {
    // 检查更新：点「检查更新」行 → 弹版本对话框。
    var showUpdateCheck by remember { mutableStateOf(false) }
    // While the flag is true the update dialog is composed. Its dismiss callback clears the flag,
    // which removes the dialog on the next recomposition.
    if (showUpdateCheck) UpdateCheckHost(true, { showUpdateCheck = false })
    val ctx = LocalContext.current
    // Any failure from the package lookup, or a null versionName, becomes an empty string. The
    // rows below would then read just "v".
    val version = remember { runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull().orEmpty() }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, and
    // that includes an export still in progress.
    val scope = rememberCoroutineScope()
    // The format has to be kept in state because the picker result arrives later, in a separate
    // callback; startExport writes it before launching so that callback reads the format the user
    // picked.
    var exportFormat by remember { mutableStateOf("md") }  // 记住本次会话的导出格式选择
    // WebDAV 配置状态（灰字直接显示"已配置"）。
    var webdavConfigured by remember { mutableStateOf(false) }
    // This runs once on entry. Until isConfigured returns, the WebDAV row shows the initial false
    // value, "未配置".
    LaunchedEffect(Unit) {
        // attach(ctx) comes first so that the configuration check below runs against a store that
        // has a context.
        SettingsRepo.webdav.attach(ctx)
        webdavConfigured = SettingsRepo.webdav.isConfigured
    }
    PbSession.session.collectAsState()
    // 导出：让用户选保存位置(SAF)，写入所选 uri
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        if (uri != null) scope.launch { exportToUri(repo, ctx, uri, exportFormat) }
    }
    val jsonExportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        if (uri != null) scope.launch { exportToUri(repo, ctx, uri, exportFormat) }
    }

    /** 通过 SAF 让用户选位置后导出。format: "md" 或 "json"，由上层按钮分别传入。 */
    fun startExport(format: String) {
        // Must be set before launch; reversing the two steps would let the callback export in the
        // previous format.
        exportFormat = format
        // The timestamp goes down to the minute, so two exports made within the same minute
        // suggest the same file name.
        val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.CHINA).format(Date())
        // The name is only a suggestion passed to the create-document picker, and the user can
        // change it. A cancelled picker returns a null uri, and then no export starts.
        (if (format == "json") jsonExportLauncher else exportLauncher).launch("flomo_export_$ts.$format")
    }

    // The scaffold's back action is sent as NavEvent.Back, so this screen never pops itself.
    ScreenScaffold(
        title = "设置", onBack = { sink.on(NavEvent.Back) }
    ) {

        // —— 账号与同步 ——
        SectionGroup("账号与同步") {
            SettingsCard {
                // 账号入口：样式同云同步行（左 头像+名称，右 未登录 + 》）
                AccountEntryRow(onClick = { sink.on(NavEvent.OpenPage(Page.Account)) })
                // The server URL is read directly while composing, so any non-blank URL shows
                // "PocketBase" and a blank one shows "未配置".
                val cloud = SettingsRepo.cloud
                SettingRow(Icons.Outlined.CloudSync, "云同步",
                    value = if (cloud.serverUrl.isBlank()) "未配置" else "PocketBase", showChevron = true,
                    onClick = { sink.on(NavEvent.OpenPage(Page.CloudSync)) })
                SettingRow(Icons.Outlined.Backup, "WebDAV 备份",
                    value = if (webdavConfigured) "已配置" else "未配置", showChevron = true,
                    onClick = { sink.on(NavEvent.OpenPage(Page.WebDav)) })
            }
        }
        Spacer(Modifier.height(Spacing.sectionGap))

        // —— AI ——
        SectionGroup("AI") {
            SettingsCard {
                // Remembered without a key, so the active profile is read once per entry into
                // composition. Fallback example: name "" and model "m1" shows "m1"; both blank
                // shows the id; no profile shows "未启用".
                val profile = remember { SettingsRepo.providers.activeProfile(ctx) }
                // 显示名称，空则退回模型名，再退回 id
                SettingRow(Icons.Outlined.Tune, "模型与服务",
                    value = profile?.name?.ifBlank { profile.model }?.ifBlank { profile.id }
                        ?: "未启用",
                    showChevron = true,
                    onClick = { sink.on(NavEvent.OpenPage(Page.Providers)) })
            }
            // AI 高级功能折叠：Agent 控制台 / 微信 Bot
            Spacer(Modifier.height(Spacing.componentGap))
            SettingsCard {
                // This state lives inside the card, so the advanced section starts collapsed every
                // time the screen is composed fresh.
                var expanded by remember { mutableStateOf(false) }
                // 折叠头（点击切换）
                Row(
                    Modifier.fillMaxWidth().height(48.dp).clickable { expanded = !expanded }
                        .padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Outlined.Memory, "高级", Modifier.size(20.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) stretches the title so the expand icon sits at the right edge.
                    Text("高级功能", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    // The arrow icon follows the same flag the header click toggles.
                    Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, "展开", Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The two advanced entries are composed only while expanded, and they animate in
                // and out.
                AnimatedVisibility(visible = expanded) {
                    Column {
                        SettingRow(Icons.Outlined.Memory, "Agent 控制台", showChevron = true, onClick = { sink.on(NavEvent.OpenPage(Page.Agent)) })
                        SettingRow(Icons.Outlined.ChatBubbleOutline, "微信 Bot", showChevron = true, onClick = { sink.on(NavEvent.OpenPage(Page.Ilink)) })
                    }
                }
            }
        }
        Spacer(Modifier.height(Spacing.sectionGap))

        // —— 界面 ——
        SectionGroup("界面") {
            // 主题 / 圆角 / 密度 / 代码字体 收进一个卡
            SettingsCard(Modifier.padding(vertical = 4.dp)) {
                // 主题预设
                LazyRow(Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One chip per preset. A chip counts as selected when its id equals
                    // UiPrefs.themeId, and a click stores the new id through setTheme.
                    items(ThemePresets.all) { preset ->
                        FilterChip(selected = UiPrefs.themeId == preset.id,
                            onClick = { UiPrefs.setTheme(ctx, preset.id) },
                            label = { Text(preset.name, fontSize = 12.sp) })
                    }
                }
                // 圆角
                Row(Modifier.padding(horizontal = 14.dp).padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The top padding lines the label up with the chips' text, since the row
                    // aligns its children to the top.
                    Text("圆角", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                    // One chip per enum entry, in declaration order; the selected chip is the one
                    // equal to UiPrefs.radiusLevel.
                    RadiusLevel.entries.forEach { lv ->
                        FilterChip(selected = UiPrefs.radiusLevel == lv, onClick = { UiPrefs.setRadius(ctx, lv) },
                            label = { Text(lv.label, fontSize = 11.sp) })
                    }
                }
                // 密度
                Row(Modifier.padding(horizontal = 14.dp).padding(bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Text("密度", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                        modifier = Modifier.padding(top = 6.dp))
                    // Works the same way as the radius row, but against UiPrefs.densityLevel and
                    // setDensity.
                    DensityLevel.entries.forEach { lv ->
                        FilterChip(selected = UiPrefs.densityLevel == lv, onClick = { UiPrefs.setDensity(ctx, lv) },
                            label = { Text(lv.label, fontSize = 11.sp) })
                    }
                }
                // 代码字体：单行可点，点击弹列表选择（不自带 icon）
                var expandedFont by remember { mutableStateOf(false) }
                // Modifier order matters here. The horizontal padding insets the whole tappable
                // area, clip rounds the ripple that clickable draws, and the vertical padding
                // added after clickable still counts as part of the touch target.
                Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(10.dp))
                    .clickable { expandedFont = true }
                    .padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("代码字体", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                    val cur = UiPrefs.codeFontPath
                    // A blank path means the system monospace font. Otherwise the folder and
                    // extension are removed, so "/fonts/Foo-Mono.ttf" shows "Foo-Mono"; a name
                    // with no '/' or '.' is kept as it is.
                    Text(text = if (cur.isBlank()) "系统默认等宽" else cur.substringAfterLast('/').substringBeforeLast('.'),
                        modifier = Modifier.weight(1f, fill = false), color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // This spacer takes all the remaining width, which pushes the "本机" label to
                    // the right end.
                    Spacer(Modifier.weight(1f))
                    Text("本机", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                }
                // The candidate list is remembered inside this branch. Closing the dialog forgets
                // it, so it is read again each time the dialog opens.
                if (expandedFont) {
                    // 候选等宽字体：(路径, 显示名)
                    val codeCandidates = remember { CodeFonts.candidates(ctx) }
                    AlertDialog(onDismissRequest = { expandedFont = false }, confirmButton = { TextButton({ expandedFont = false }) { Text("关闭") } },
                        title = { Text("代码字体") }, text = { LazyColumn(Modifier.height(360.dp)) {
                            // Each candidate is a (path, label) pair, and the rows are built by
                            // index.
                            items(codeCandidates.size) { i ->
                                val (path, label) = codeCandidates[i]
                                Row(Modifier.fillMaxWidth().clickable {
                                    // One tap does three things: it stores the path, shows a
                                    // confirmation tip naming the label, and closes the dialog.
                                    UiPrefs.setCodeFont(ctx, path); TopTip.show("代码字体：$label"); expandedFont = false }.padding(vertical = 10.dp),
                                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                    // Every row shows the same check icon. It is tinted with the
                                    // primary colour only when its path equals the stored code
                                    // font, and faded otherwise.
                                    Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = if (UiPrefs.codeFontPath == path) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline.copy(0.4f))
                                    Spacer(Modifier.width(10.dp)); Text(label, fontSize = 13.sp)
                                }
                            }
                        } })
                }
            }
            // componentGap separates cards within one group, while sectionGap separates the
            // groups.
            Spacer(Modifier.height(Spacing.componentGap))
            SettingsCard {
                // 深色模式：标题行 + chip 行
                SettingRow(Icons.Outlined.NightsStay, "深色模式")
                // 46dp is the 14dp side padding plus the 20dp icon plus the 12dp gap used by the
                // rows in this file, so the chips line up under the title text.
                Row(Modifier.fillMaxWidth().padding(start = 46.dp, end = 14.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The codes are 0 for follow system, 1 for light and 2 for dark. The selected
                    // chip is decided by the darkMode parameter, not by any local state.
                    listOf("跟随系统" to 0, "浅色" to 1, "深色" to 2).forEach { (label, v) ->
                        FilterChip(selected = darkMode == v, onClick = { onDarkModeChange(v) },
                            label = { Text(label, fontSize = 12.sp) })
                    }
                }
                // 界面布局：标题行 + chip 行
                SettingRow(Icons.Outlined.WebStories, "界面布局")
                Row(Modifier.fillMaxWidth().padding(start = 46.dp, end = 14.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // One chip per UiMode entry. Picking one stores it through UiModePrefs.set and
                    // shows a tip with the chosen label.
                    UiMode.entries.forEach { m ->
                        FilterChip(selected = UiModePrefs.mode == m, onClick = {
                            UiModePrefs.set(ctx, m)
                            TopTip.show("已切换到${m.label}布局（重启返回键即生效）")
                        }, label = { Text(m.label, fontSize = 12.sp) })
                    }
                }
                // 侧滑动效开关
                SettingRow(Icons.Outlined.WavingHand, "侧滑动效",
                    trailing = { Switch(checked = MotionPrefs.drawerMotion,
                        onCheckedChange = { MotionPrefs.setDrawerMotion(ctx, it) }) },
                    onClick = {
                        val p = MotionPrefs; p.setDrawerMotion(ctx, !p.drawerMotion)
                    })
                // 震动反馈开关
                SettingRow(Icons.Outlined.Vibration, "震动反馈",
                    trailing = { Switch(checked = MotionPrefs.haptics,
                        onCheckedChange = { MotionPrefs.setHaptics(ctx, it) }) },
                    onClick = {
                        val p = MotionPrefs; p.setHaptics(ctx, !p.haptics)
                    })
            }
        }
        Spacer(Modifier.height(Spacing.sectionGap))

        // —— 数据 ——
        SectionGroup("数据") {
            // The export row has three tap targets. Tapping the row exports Markdown, and the MD
            // and JSON texts each start an export in their own format.
            SettingsCard {
                SettingRow(Icons.Outlined.FileDownload, "导出数据",
                    trailing = {
                        Row(verticalAlignment = Alignment.Top) {
                            Text("MD", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                                modifier = Modifier.clickable { startExport("md") }.padding(6.dp))
                            // The dot only separates the two formats and has no click handler.
                            Text("·", color = MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                            Text("JSON", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                                modifier = Modifier.clickable { startExport("json") }.padding(6.dp))
                        }
                    },
                    onClick = { startExport("md") })
                // Both rows below just open their pages through the sink.
                SettingRow(Icons.Outlined.DeleteOutline, "回收站", showChevron = true, onClick = { sink.on(NavEvent.OpenPage(Page.Trash)) })
                SettingRow(Icons.Outlined.Download, "记录热力", showChevron = true, onClick = { sink.on(NavEvent.OpenPage(Page.Heat)) })
            }
        }
        Spacer(Modifier.height(Spacing.sectionGap))

        // —— 关于 ——
        SectionGroup("关于") {
            SettingsCard {
                // Tapping sets the flag that makes the update dialog at the top of this function
                // appear on the next recomposition.
                SettingRow(Icons.Outlined.CloudDownload, "检查更新", value = "v$version",
                    onClick = { showUpdateCheck = true })
                // Shows the same version string but has no click handler.
                SettingRow(Icons.Outlined.Info, "关于 flomo", value = "v$version")
            }
        }
        // The extra bottom space keeps the last card clear of the screen edge.
        Spacer(Modifier.height(Spacing.xl))
    }
}
