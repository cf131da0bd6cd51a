/*
 * Two Compose settings screens. CloudSyncScreen reads account status from the AccountCenter state
 * flow and shows it. It saves the realtime-notification switch through SyncConfig and starts or
 * stops RealtimePush to match. Its manual sync and restore buttons call MemoRepo in a coroutine,
 * then record the outcome with SettingsRepo.policy.markSync. After that they bump a version
 * counter so the policy section is rebuilt with the new data. WebDavScreen only wraps
 * WebDavSection in the same scaffold and card layout.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.pb.AccountCenter
import com.callenia.flomo.net.pb.RealtimePush
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.theme.Spacing
import com.callenia.flomo.ui.theme.brandGreen
import kotlinx.coroutines.launch

/**
 * 云同步：
 * 账号 → 实时通知 → 同步策略 → 手动操作。
 */
@Composable
fun CloudSyncScreen(repo: MemoRepo, sink: NavSink) {
    // The context is captured during composition and reused inside click lambdas and coroutines
    // for SyncConfig, RealtimePush and markSync.
    val context = LocalContext.current
    // This scope is tied to the composition, so a sync or restore still running when the user
    // leaves the screen is cancelled with it.
    val scope = rememberCoroutineScope()

    // With Unit as its key, this runs once each time the screen enters composition, and only after
    // the first frame. Until init updates the flow, acct holds whatever state the flow already
    // had.
    LaunchedEffect(Unit) { AccountCenter.ensureInit(context) }

    // Any change to the flow recomposes the account row, the hint text and the server address.
    val acct by AccountCenter.state.collectAsState()
    // 实时通知开关（持久化）。开→拉起推送；关→停止推送。
    var rtOn by remember { mutableStateOf(SyncConfig.realtimeEnabled) }
    // 让同步策略段随操作刷新。
    var policyVer by remember { mutableIntStateOf(0) }

    ScreenScaffold("云同步", onBack = { sink.on(NavEvent.Back) }) {
        SectionGroup("账号") {
            SettingsCard {
                SettingRow(
                    icon = Icons.Outlined.AccountCircle,
                    title = "登录账号",
                    // 未登录时不显示身份。
                    trailingText = if (acct.signedIn) acct.identity else "未登录",
                    chevron = true,
                    onClick = { sink.on(NavEvent.OpenPage(Page.Account)) },
                )
            }
            Text(
                // 按登录状态与同步权限给出提示。
                text = when {
                    // The branches are checked in order, so canSync only decides the text for
                    // signed-in accounts.
                    !acct.signedIn ->
                        "登录后才能同步笔记。服务器地址和账号都在「账号」页填写。"
                    // In the ready case, both scheme prefixes are stripped one after the other.
                    // Each removePrefix only removes a leading match, so an address with neither
                    // prefix is shown unchanged.
                    !acct.canSync ->
                        "当前账号不是服务器管理员，不能同步笔记。可在「账号」页补填同步凭据。"
                    else ->
                        "服务器 ${acct.serverUrl.removePrefix("http://").removePrefix("https://")} · 笔记双向同步已就绪。"
                },
                modifier = Modifier.padding(top = Spacing.xs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(Spacing.sectionGap))

        SectionGroup("实时通知") {
            // 无同步权限时拒绝开启并提示。
            SettingsCard {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .padding(horizontal = Spacing.md),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "云端新卡片提醒",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(
                            "其它设备新增笔记时收到通知",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The check reads AccountCenter.state.value at click time rather than the acct
                    // snapshot. Because checked is driven only by rtOn, a refused attempt leaves
                    // the switch visually off.
                    Switch(
                        checked = rtOn,
                        onCheckedChange = { on ->
                            if (on && !AccountCenter.state.value.canSync) {
                                // 只有能同步的账号才能开启实时通知。
                                TopTip.show("先在「账号」页用服务器管理员账号登录", false)
                                // Returning here skips both the persisted flag and the push
                                // service, so nothing changes on refusal.
                                return@Switch
                            }
                            rtOn = on
                            SyncConfig.setRealtimeEnabled(context, on)
                            if (on) {
                                // The flag is saved before push starts, so the stored setting
                                // already matches whatever RealtimePush does on startup.
                                RealtimePush.start(context)
                                TopTip.show("实时通知已开启（云端新卡片将提醒）")
                            } else {
                                RealtimePush.stop(context)
                                TopTip.show("实时通知已关闭")
                            }
                        },
                        colors = SwitchDefaults.colors(checkedTrackColor = brandGreen),
                    )
                }
            }
        }

        Spacer(Modifier.height(Spacing.sectionGap))

        SectionGroup("同步策略") {
            // When policyVer changes, key throws away SyncPolicySection's remembered state and
            // builds it again. That is how it picks up the sync record written by markSync.
            SettingsCard {
                // 键带版本号，操作后重组，刷新策略显示。
                androidx.compose.runtime.key(policyVer) { SyncPolicySection() }
            }
        }

        Spacer(Modifier.height(Spacing.sectionGap))

        SectionGroup("手动操作") {
            SettingsCard {
                // For a failure, the tip shows at most the first 50 characters of the exception
                // message. A null message falls back to "未知原因".
                SettingRow(
                    icon = Icons.Outlined.CloudSync,
                    title = "立即云同步",
                    onClick = {
                        scope.launch {
                            // 用 Result 区分同步条数与失败原因。
                            val r = repo.syncToCloudResult()
                            // markSync runs before policyVer++, so the rebuilt policy section
                            // already sees this result when it reads the policy.
                            SettingsRepo.policy.markSync(context, r.isSuccess)
                            policyVer++
                            r.fold(
                                onSuccess = { n -> TopTip.show("已同步 $n 条到 PocketBase", true) },
                                onFailure = { e ->
                                    TopTip.show(
                                        "同步失败：${e.message?.take(50) ?: "未知原因"}", false,
                                    )
                                },
                            )
                        }
                    },
                )
                SettingRow(
                    icon = Icons.Outlined.CloudDownload,
                    title = "从云端恢复",
                    onClick = {
                        scope.launch {
                            // pullFromCloud only returns a Boolean, so a failure can't be told
                            // apart from other failures. The tip therefore names both possible
                            // causes.
                            val ok = repo.pullFromCloud()
                            // Restores are recorded through the same markSync as uploads, so the
                            // policy section treats them as sync attempts too.
                            SettingsRepo.policy.markSync(context, ok)
                            policyVer++
                            TopTip.show(
                                if (ok) "云端数据已合并到本地"
                                else "恢复失败：未登录有同步权限的账号，或服务器不可达",
                                ok,
                            )
                        }
                    },
                )
            }
        }

        // Extra bottom space so the last card isn't flush against the end of the scrolling
        // content.
        Spacer(Modifier.height(Spacing.xl))
    }
}

/**
 * WebDAV 备份。
 */
@Composable
fun WebDavScreen(repo: MemoRepo, sink: NavSink) {
    // WebDavScreen uses the same back handling as CloudSyncScreen. The backup logic itself belongs
    // to WebDavSection, which receives the repo.
    ScreenScaffold("WebDAV 备份", onBack = { sink.on(NavEvent.Back) }) {
        SectionGroup("备份") {
            SettingsCard { WebDavSection(repo) }
        }
        Spacer(Modifier.height(Spacing.xl))
    }
}
