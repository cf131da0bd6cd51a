/*
 * The "Agent 引擎" page: picks the active agent core (the local loop or one ACP endpoint), lists
 * the endpoints AgentCoreManager keeps with their last probe result, probes them all, removes one,
 * and adds a new endpoint by WebSocket url or stdio command.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentCoreType
import com.callenia.flomo.agent.core.AgentEndpoint
import com.callenia.flomo.ui.AgentCoreProbeAll
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import kotlinx.coroutines.launch

/** Agent 引擎：本地 / ACP 端点切换与端点管理。 */
@Composable
fun EndpointsScreen(sink: NavSink) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val endpoints by AgentCoreManager.endpoints.collectAsState()
    // `active` carries both the core type and, for ACP, the endpoint id, and the radios below are
    // driven from it.
    val active by AgentCoreManager.active.collectAsState()
    // 端点 id → 探测耗时 ms（-2 = 不可达）
    val probe = remember { mutableStateOf<Map<String, Long>>(emptyMap()) }
    val name = remember { mutableStateOf("") }
    val url = remember { mutableStateOf("") }
    val command = remember { mutableStateOf("") }

    ScreenScaffold(title = "Agent 引擎", onBack = { sink.on(NavEvent.Back) }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selected only while the active type is LOCAL. Tapping sets local as active through
            // AgentCoreManager, and the radios then follow the updated `active`.
            RadioButton(selected = active.type == AgentCoreType.LOCAL, onClick = { AgentCoreManager.setActiveLocal(context) })
            Text("本地循环（内置模型）")
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("ACP 端点", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            // The `probe` state is handed to AgentCoreProbeAll and run in this screen's scope, so
            // the probing stops if the page leaves composition.
            TextButton(onClick = { scope.launch { AgentCoreProbeAll(probe).invoke(this) } }) { Text("测全部") }
        }
        endpoints.forEach { ep ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked only when ACP is active and its endpoint id is this row's id, so
                // switching to local unchecks every endpoint row.
                RadioButton(
                    selected = active.type == AgentCoreType.ACP && active.endpointId == ep.id,
                    onClick = { AgentCoreManager.setActiveAcp(context, ep.id) },
                )
                Column(Modifier.weight(1f)) {
                    Text(ep.displayLabel)
                    // Shows the WebSocket url, or the stdio command when the url is blank.
                    Text(ep.url.ifBlank { ep.command }, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // An endpoint never probed shows nothing. Any negative time reads "不可达", and for
                // example 120 reads "120 ms".
                probe.value[ep.id]?.let { ms -> Text(if (ms >= 0) "$ms ms" else "不可达", fontSize = 11.sp) }
                // Removal happens at once, with no confirmation step.
                IconButton(onClick = { AgentCoreManager.removeEndpoint(context, ep.id) }) {
                    Icon(Icons.Outlined.Delete, "删除 ${ep.displayLabel}")
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("添加端点", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(name.value, { name.value = it }, label = { Text("名称") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(url.value, { url.value = it }, label = { Text("WebSocket 地址") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(command.value, { command.value = it }, label = { Text("或 stdio 命令") }, modifier = Modifier.fillMaxWidth())
        // Enabled once the url or the command has text; the name may stay blank. Both fields are
        // sent when both are filled. The inputs are then cleared so the next endpoint starts
        // empty.
        OutlinedButton(
            enabled = url.value.isNotBlank() || command.value.isNotBlank(),
            onClick = {
                AgentCoreManager.addEndpoint(context, AgentEndpoint(name = name.value.trim(), url = url.value.trim(), command = command.value.trim()))
                name.value = ""; url.value = ""; command.value = ""
            },
            modifier = Modifier.padding(top = 8.dp),
        ) { Text("添加") }
    }
}
