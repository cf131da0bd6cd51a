/*
 * Renders a Compose console for the agent runtime: it shows the active model provider, a set of
 * persisted capability switches, a chat console, and iLink bot status with a mock-injection
 * trigger. Switch state is read once from SettingsRepo.agent, copied on each toggle, and saved
 * straight back. Console input, selfTest and mock injection each launch a coroutine in the
 * screen's scope. All three share one busy flag that disables the controls until the coroutine
 * finishes. ConsoleSection and SwitchRow are small layout helpers used for every block and toggle.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.ilink.IlinkBotLoop
import com.callenia.flomo.ilink.IlinkSession
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Agent 控制台：模型接入概览、多能力开关、对话控制台与 iLink 调试。
 *
 * 开关来自 [AgentConfig]（读写经 [SettingsRepo.agent]）；对话/selfTest/iLink 复用 [AgentRuntime]
 * 与 [IlinkBotLoop]。
 */
@Composable
fun AgentScreen(sink: NavSink) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once through attach when first composed and then held as state; toggles replace it with
    // a copy instead of re-reading storage, so the switches and the saved settings stay in step.
    var config by remember { mutableStateOf(SettingsRepo.agent.attach(context)) }
    var lines by remember { mutableStateOf(listOf("[Agent 控制台] 输入 /test 或直接对话")) }
    var input by remember { mutableStateOf("") }
    // Shared by selfTest, send and mock injection: each sets it before launching and clears it as
    // the coroutine's last step, so only one of these runs at a time from this screen.
    var busy by remember { mutableStateOf(false) }

    // Keeps only the newest 12 entries; with 12 lines present, adding one drops the oldest.
    // Assigning a new list, rather than mutating, triggers recomposition.
    fun log(s: String) { lines = (lines + s).takeLast(12) }

    ScreenScaffold(
        title = "Agent",
        onBack = { sink.on(NavEvent.Back) },
        spacing = 16.dp,
        trailing = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    log("▶ selfTest 运行中…")
                    scope.launch {
                        // selfTest runs on Dispatchers.IO, and its result string is logged back in
                        // the launching coroutine once it returns.
                        val r = withContext(Dispatchers.IO) { AgentRuntime.selfTest(context) }
                        log(r)
                        busy = false
                    }
                },
            ) { Text("selfTest") }
        },
    ) {
        ConsoleSection("模型接入") {
            // Remembered, so the profile is looked up once while this screen stays in composition
            // and is not re-read on later recompositions.
            val active = remember { SettingsRepo.providers.activeProfile(context) }
            Text(
                if (active != null) {
                    // A blank name falls back to the id and a blank model shows a dash, e.g. a
                    // profile with name "" and id "p1" is shown as "p1".
                    val n = active.name.ifBlank { active.id }
                    val m = active.model.ifBlank { "—" }
                    "当前启用：$n · ${active.kind} · $m"
                } else {
                    "未启用任何 Provider Profile，运行时走默认接入（${config.model}）"
                },
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                "多 Provider、拉取模型、采样参数、思考深度与 MCP 服务统一在「设置 → AI → 模型与服务」维护，此处不再重复提供编辑。",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedButton(
                enabled = !busy,
                onClick = { sink.on(NavEvent.OpenPage(Page.Providers)) },
            ) { Text("打开") }
        }

        ConsoleSection("机制") {
            // Each toggle updates the in-memory config first, so the switch flips immediately,
            // then persists the whole copied config.
            SwitchRow("上下文压缩（摘要式）", config.compactionEnabled) {
                config = config.copy(compactionEnabled = it); SettingsRepo.agent.save(context, config)
            }
            SwitchRow("MD 记忆（AGENTS.md 注入）", config.memoryEnabled) {
                config = config.copy(memoryEnabled = it); SettingsRepo.agent.save(context, config)
            }
            SwitchRow("slash 命令", config.slashEnabled) {
                config = config.copy(slashEnabled = it); SettingsRepo.agent.save(context, config)
            }
            SwitchRow("typing 心跳（iLink）", config.typingEnabled) {
                config = config.copy(typingEnabled = it); SettingsRepo.agent.save(context, config)
            }
            SwitchRow("memo.* 能力工具", config.capabilityToolsEnabled) {
                config = config.copy(capabilityToolsEnabled = it); SettingsRepo.agent.save(context, config)
            }
            SwitchRow("MCP（Streamable HTTP）", config.mcpEnabled) {
                config = config.copy(mcpEnabled = it); SettingsRepo.agent.save(context, config)
            }
            // The address hint is shown only while MCP is enabled; a blank mcpUrl shows a
            // placeholder instead of an empty string.
            if (config.mcpEnabled) {
                Text(
                    "MCP 服务地址与工具启停在「AI 配置中心 → MCP 服务」维护；当前运行时地址：" +
                        config.mcpUrl.ifBlank { "（未写入）" },
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        ConsoleSection("控制台（/test /tools 或直接对话）") {
            lines.forEach { ln ->
                Text(ln, fontSize = 12.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input, onValueChange = { input = it }, singleLine = true,
                    enabled = !busy, modifier = Modifier.weight(1f),
                    placeholder = { Text("/test") },
                )
                TextButton(
                    enabled = !busy && input.isNotBlank(),
                    onClick = {
                        val q = input; input = ""; busy = true; log("› $q")
                        scope.launch {
                            val trailer = StringBuilder()
                            try {
                            // The callback collects tool activity into trailer, with tool args cut
                            // to 40 characters and tool results to 80; event types other than
                            // ToolStart, ToolEnd and Error are ignored.
                            val reply = AgentRuntime.ask(context, q) { ev ->
                                when (ev) {
                                    is AgentEvent.ToolStart ->
                                        trailer.append("→ ${ev.name}(${ev.args.take(40)})\n")
                                    is AgentEvent.ToolEnd ->
                                        trailer.append("← ${ev.name}: ${ev.result.take(80)}\n")
                                    is AgentEvent.Error ->
                                        trailer.append("!! ${ev.message}\n")
                                    else -> {}
                                }
                            }
                            // All tool lines go in as one log entry, so they use a single slot of
                            // the 12-line history; trim drops the final newline.
                            if (trailer.isNotBlank()) log(trailer.toString().trim())
                            // The reply is cut to 400 characters before it is logged.
                            log("= ${reply.take(400)}")
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                log("!! ${e.message}")
                            } finally {
                                busy = false
                            }
                        }
                    },
                ) { Text("发送") }
            }
        }

        ConsoleSection("微信 Bot（iLink）") {
            // A blank token means not logged in; only its last six characters are ever shown.
            val token = remember { IlinkSession.token(context) }
            Text(
                if (token.isBlank()) "未登录：到「微信 Bot」页扫码授权"
                else "已登录，循环${if (IlinkBotLoop.isRunning()) "运行中" else "未启动"}（token …${token.takeLast(6)}）",
                fontSize = 12.sp,
            )
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true; log("▶ mock 注入：记：mock 测试卡片 #ilink")
                    scope.launch {
                        // Injects a fixed test message through the bot loop on the IO dispatcher
                        // and logs whatever string it returns.
                        val r = withContext(Dispatchers.IO) { IlinkBotLoop.injectMock(context, "记：mock 测试卡片 #ilink") }
                        log("= $r"); busy = false
                    }
                },
            ) { Text("mock 注入") }
            // Unlike the other actions, this navigation button is not disabled while busy.
            TextButton(onClick = { sink.on(NavEvent.OpenPage(Page.Ilink)) }) { Text("微信 Bot") }
        }
        // Adds extra space at the bottom of the scaffold content.
        Spacer(Modifier.height(30.dp))
    }
}

@Composable
fun ConsoleSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title and the card are emitted as siblings into the caller's layout, so the scaffold's
    // spacing also applies between them.
    Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
    Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

@Composable
fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes all remaining width through weight, which keeps each switch aligned to the
    // right edge whatever the label's length.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
