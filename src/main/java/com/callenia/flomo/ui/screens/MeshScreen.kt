/*
 * Builds the mesh-networking settings screen: it reads live engine status from MeshController and
 * keeps an editable copy of MeshConfig in local Compose state. Toggling the top switch saves that
 * copy and starts the controller, first routing through the system VPN consent dialog when
 * permission is missing. Editing fields only changes local state until a save button, the start
 * switch, a token regeneration, a sync action or leaving the screen writes it with
 * MeshConfig.save. TopologyGraph draws the peers from the status on a circle around this device,
 * with pan and zoom, and fmtBytes formats the traffic counters.
 */
package com.callenia.flomo.ui.screens

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.callenia.flomo.mesh.MeshConfig
import com.callenia.flomo.mesh.MeshController
import com.callenia.flomo.mesh.MeshPeer
import com.callenia.flomo.mesh.MeshSyncEngine
import com.callenia.flomo.mesh.MeshSyncWorker
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.ui.theme.meshDirect
import com.callenia.flomo.ui.theme.meshRelay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.launch

/**
 * Runs its side effects in this order: MeshController.init when the screen enters composition, and
 * MeshConfig.save when it leaves. Every other controller call comes from a user action.
 */
@Composable
fun MeshScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each new status value recomposes the whole screen, including the topology, the route list
    // and the traffic block.
    val status by MeshController.status.collectAsStateWithLifecycle()
    // Loaded once, when the screen enters composition, and then edited immutably with copy().
    // Later writes to storage by other code are not picked up while the screen stays composed.
    var config by remember { mutableStateOf(MeshConfig.load(context)) }
    var peerInput by remember { mutableStateOf("") }
    var showTokenSaved by remember { mutableStateOf(false) }
    var syncMsg by remember { mutableStateOf("") }
    var syncing by remember { mutableStateOf(false) }
    // The activity-result callback is registered once, so it would otherwise capture the config
    // from its first composition. This wrapper lets it start the engine with the values the user
    // has edited since.
    val latestConfig by rememberUpdatedState(config)

    // VPN 权限申请
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Reached only after the user accepts the system VPN dialog; the start uses the config
            // current at that moment.
            scope.launch {
                MeshController.start(context, latestConfig)
            }
        } else {
            // A refusal does not start anything. The message goes to the controller, and the
            // status text shown below reads its errors from there.
            MeshController.reportError("VPN 权限被拒绝：请在系统设置 → 应用 → flomo → 权限中允许「VPN」后重试")
        }
    }

    // VpnService.prepare returns null once this app already holds VPN consent. The check reruns
    // only when the engine string changes, for example after a grant leads to STARTING. Any
    // exception counts as not granted.
    val hasVpnPermission = remember(status.engine) {
        runCatching { VpnService.prepare(context) == null }.getOrDefault(false)
    }
    val running = status.engine == "RUNNING"

    // 进入页面时初始化控制器
    LaunchedEffect(Unit) { MeshController.init(context) }
    // 离开页面时保存当前配置
    DisposableEffect(Unit) { onDispose { MeshConfig.save(context, config) } }

    // Any engine value other than the three listed, including "ERROR", falls to the error label.
    val statusText = when (status.engine) {
        "RUNNING" -> "已连接"
        "STARTING" -> "启动中…"
        "IDLE" -> "未连接"
        else -> "错误"
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // 顶部状态
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "组网",
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // The switch also shows as on while the engine is still starting, so a second
                    // tap during startup becomes a stop request.
                    Switch(
                        checked = running || status.engine == "STARTING",
                        onCheckedChange = { want ->
                            // 保存当前编辑的配置
                            MeshConfig.save(context, config)
                            if (want) {
                                scope.launch {
                                    // A non-null intent means consent is still needed. Starting
                                    // then waits for the launcher callback above instead of
                                    // happening here.
                                    val intent = VpnService.prepare(context)
                                    if (intent != null) {
                                        // 第一次需要弹系统授权窗
                                        vpnLauncher.launch(intent)
                                    } else {
                                        // 已授权，直接拉起服务
                                        MeshController.start(context, config)
                                    }
                                }
                            } else {
                                // Stopping needs no permission check and does not wait for the
                                // engine to report IDLE.
                                MeshController.stop(context)
                            }
                        }
                    )
                }
                Text(
                    "$statusText${if (status.message.isBlank()) "" else " · ${status.message}"}" +
                            if (running) " · 本机 ${MeshController.selfVirtualIp()}" else "",
                    color = if (status.engine == "ERROR") MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "VPN 权限：${if (hasVpnPermission) "已授权" else "未授权（打开开关时将弹窗申请）"}",
                    color = if (hasVpnPermission) brandGreen else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // Peer and route counts come from the same status snapshot that feeds the topology
                // graph below.
                if (running) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "peers ${status.state.peers.size} · 路由 ${status.state.routes.size}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // 拓扑图
        TopologyGraph(
            peers = status.state.peers,
            virtualIp = MeshController.selfVirtualIp(),
            running = running,
        )

        Spacer(Modifier.height(12.dp))

        // ── 网络配置 ──
        Text("网络参数", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Every text field below replaces config with a copy holding one changed field; nothing is
        // validated until the save button checks isValid.
        OutlinedTextField(
            value = config.networkName,
            onValueChange = { config = config.copy(networkName = it) },
            label = { Text("网络名") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = config.secret,
            onValueChange = { config = config.copy(secret = it) },
            label = { Text("密钥（Noise 协议派生 PSK）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = config.virtualIp,
            onValueChange = { config = config.copy(virtualIp = it) },
            label = { Text("虚拟 IP（空=10.0.0.1/24）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = config.hostname,
            onValueChange = { config = config.copy(hostname = it) },
            label = { Text("设备名（空=Android-移动端）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // The field keeps the text as typed, while the flags map holds only what the parser
        // below keeps.
        var flagsText by remember { mutableStateOf(config.flags.entries.joinToString("\n") { "${it.key}=${it.value}" }) }
        OutlinedTextField(
            value = flagsText,
            onValueChange = { text ->
                flagsText = text
                val m = text.split("\n").mapNotNull { line ->
                    val idx = line.indexOf('=')
                    // A line is kept only if '=' appears after its first character. Key and value
                    // are trimmed, so "mtu = 1400" becomes "mtu" to "1400". Lines with no key are
                    // dropped, and toMap keeps the last value for a repeated key.
                    if (idx > 0) line.substring(0, idx).trim() to line.substring(idx + 1).trim() else null
                }.toMap()
                config = config.copy(flags = m)
            },
            label = { Text("Flags（每行 K=V）") },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        // Blank lines are dropped, and the remaining entries are stored as typed, with no trimming
        // or CIDR check here.
        var proxyText by remember { mutableStateOf(config.proxyNetworks.joinToString("\n")) }
        OutlinedTextField(
            value = proxyText,
            onValueChange = { text ->
                proxyText = text
                val cidrs = text.split("\n").filter { it.isNotBlank() }
                config = config.copy(proxyNetworks = cidrs)
            },
            label = { Text("代理网段（每行一个 CIDR，如 10.0.1.0/24）") },
            modifier = Modifier.fillMaxWidth(),
        )

        // ── Peers ──
        Spacer(Modifier.height(10.dp))
        Text("Peer 节点", fontWeight = FontWeight.Bold)
        // Each configured peer gets a row with a delete button that removes it from the local
        // config only. The change is stored at the next save.
        config.peers.forEach { peer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(peer, modifier = Modifier.weight(1f), maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 13.sp)
                IconButton(onClick = {
                    config = config.copy(peers = config.peers - peer)
                }) {
                    Icon(Icons.Outlined.Delete, contentDescription = "删除 $peer",
                        tint = MaterialTheme.colorScheme.error)
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = peerInput,
                onValueChange = { peerInput = it },
                label = { Text("ip:port 或域名:port") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // Blank input is ignored; other input is trimmed and appended, then the field is
            // cleared for the next entry.
            IconButton(onClick = {
                if (peerInput.isNotBlank()) {
                    config = config.copy(peers = config.peers + peerInput.trim())
                    peerInput = ""
                }
            }) {
                Icon(Icons.Outlined.Add, contentDescription = "添加 peer")
            }
        }

        // ── 保存 ──
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.Top) {
            // Saving is blocked while config.isValid() is false. A successful save shows the
            // confirmation text next to the buttons.
            Button(
                onClick = {
                    MeshConfig.save(context, config)
                    showTokenSaved = true
                },
                enabled = config.isValid,
            ) { Text("保存配置") }
            Spacer(Modifier.width(12.dp))
            if (running) {
                // Shown only while running; it calls refresh on the controller and changes no
                // local state.
                OutlinedButton(onClick = {
                    MeshController.refresh()
                }) { Text("刷新状态") }
            }
            if (showTokenSaved) {
                Spacer(Modifier.width(12.dp))
                Text("已保存 ✓", color = brandGreen, modifier = Modifier.align(Alignment.CenterVertically))
            }
        }

        // ── 安全：API Token + CORS ──
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
        Text("安全", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Shows at most the first 12 characters of the token. The ellipsis is appended whatever
        // the token's length.
        Text(
            "API Token：${config.apiToken.take(12)}…（非 GET 请求须带 X-Mesh-Token）",
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
        Row(verticalAlignment = Alignment.Top) {
            // A new token takes effect in storage right away, without the save button. The saved
            // mark is cleared, so it does not appear to confirm the token change.
            OutlinedButton(
                onClick = {
                    val newToken = MeshConfig.newToken()
                    config = config.copy(apiToken = newToken)
                    MeshConfig.save(context, config)
                    showTokenSaved = false
                },
            ) { Text("重新生成 Token") }
        }
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = config.corsOrigin,
            onValueChange = { config = config.copy(corsOrigin = it) },
            label = { Text("CORS Origin") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // ── 知识库同步 ──
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
        Text("知识库同步", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = config.hubAddr,
            onValueChange = { config = config.copy(hubAddr = it) },
            label = { Text("Hub 地址（空=手动）") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Saves first, because pullFromHub is given only the context and not the edited
            // config.
            Button(
                onClick = {
                    MeshConfig.save(context, config)
                    syncing = true
                    syncMsg = "拉取中…"
                    scope.launch {
                        // Suspends on the screen's coroutine scope. The result's success flag
                        // chooses between the counts-and-duration message and the error text.
                        val result = MeshSyncEngine.pullFromHub(context)
                        // Cleared on both outcomes, which re-enables the button below.
                        syncing = false
                        syncMsg = if (result.success) {
                            "同步成功：+${result.imported} 新 ~${result.updated} 更新（耗时 ${result.durationMs}ms）"
                        } else {
                            "同步失败：${result.error}"
                        }
                    }
                },
                enabled = !syncing && running,
            ) { Text("立即同步") }
            Spacer(Modifier.width(12.dp))
            Text("定时同步", modifier = Modifier.weight(1f))
            // Turning the switch saves the config at once.
            Switch(
                checked = config.hubAuto,
                onCheckedChange = {
                    config = config.copy(hubAuto = it)
                    MeshConfig.save(context, config)
                    MeshSyncWorker.schedule(context, config.autoSync && running || it && running)
                }
            )
        }
        if (syncMsg.isNotBlank()) {
            Text(syncMsg, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }

        // 路由表
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))
        Text("路由表", fontWeight = FontWeight.Bold)
        // Routes come from the live status, not from the config, so this list is empty until the
        // engine reports some.
        if (status.state.routes.isEmpty()) {
            Text("暂无", style = MaterialTheme.typography.bodySmall)
        } else {
            status.state.routes.forEach {
                Text("· ${it.virtualIp}  ${it.hostname}", fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }

        // 流量
        Spacer(Modifier.height(10.dp))
        Text("流量统计", fontWeight = FontWeight.Bold)
        val stats = status.state.stats
        // Counts as empty when stats are null, or when the raw text is blank and both byte
        // counters are zero.
        if (stats == null || (stats.raw.isBlank() && stats.rxBytes == 0L && stats.txBytes == 0L)) {
            Text("暂无", style = MaterialTheme.typography.bodySmall)
        } else {
            Text(
                "RX ${fmtBytes(stats.rxBytes)} / TX ${fmtBytes(stats.txBytes)} · peers ${stats.peerCount}",
                fontSize = 13.sp
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}


/**
 * Keeps its own zoom and pan state. Because that state sits outside the running check, a view the
 * user zoomed or moved survives the engine stopping and starting while the graph stays composed.
 */
@Composable
fun TopologyGraph(
    peers: List<MeshPeer>,
    virtualIp: String,
    running: Boolean,
) {
    var scale by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }

    Card(modifier = Modifier.fillMaxWidth().height(220.dp)) {
        Box(modifier = Modifier.fillMaxSize()) {
            if (running) {
                val hubColor = brandGreen
                Canvas(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(Unit) {
                            // Pinch zoom multiplies the scale with no limit, and pan is added to
                            // the offset.
                            detectTransformGestures { _, pan, zoom, _ ->
                                scale *= zoom
                                offset += pan
                            }
                        }
                        .pointerInput(Unit) {
                            detectDragGestures { _, drag ->
                                offset += drag
                            }
                        }
                ) {
                    // The hub sits at the card's center, shifted by the pan offset. Peers lie on a
                    // circle whose radius is 32% of the shorter side, e.g. 0.32 × 220 px = 70.4 px
                    // on a 400×220 px canvas.
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    val radius = min(size.width, size.height) * 0.32f
                    val n = peers.size
                    // Node radii grow with the zoom, but the white outline widths below stay
                    // fixed.
                    val hubR = 26f * scale
                    val nodeR = 18f * scale
                    // Lines are drawn in a separate first pass so the peer circles drawn
                    // afterwards cover their ends.
                    peers.forEachIndexed { i, p ->
                        val angle = (2.0 * PI * i / max(n, 1))
                        val x = cx + (radius * scale * cos(angle)).toFloat() + offset.x
                        val y = cy + (radius * scale * sin(angle)).toFloat() + offset.y
                        val c = if (p.direct) meshDirect else meshRelay
                        // Color shows direct versus relayed peers, the same mapping the legend
                        // uses.
                        drawLine(c, Offset(cx, cy) + offset, Offset(x, y), strokeWidth = 2f * scale)
                    }
                    peers.forEachIndexed { i, p ->
                        val angle = (2.0 * PI * i / max(n, 1))
                        val x = cx + (radius * scale * cos(angle)).toFloat() + offset.x
                        val y = cy + (radius * scale * sin(angle)).toFloat() + offset.y
                        val c = if (p.direct) meshDirect else meshRelay
                        drawCircle(c, radius = nodeR, center = Offset(x, y))
                        drawCircle(Color.White, radius = nodeR, center = Offset(x, y),
                            style = Stroke(width = 2f))
                    }
                    // The hub is drawn last so it sits above every line and peer.
                    drawCircle(hubColor, radius = hubR, center = Offset(cx, cy) + offset)
                    drawCircle(Color.White, radius = hubR, center = Offset(cx, cy) + offset,
                        style = Stroke(width = 3f))
                }
                // The legend sits over the canvas in the Box's top-left corner and does not move
                // with pan or zoom.
                Column(modifier = Modifier.padding(8.dp)) {
                    Text("● 本机 $virtualIp", color = brandGreen, fontSize = 11.sp)
                    peers.forEach { p ->
                        val t = if (p.direct) "直连" else "relay"
                        // A negative latency hides the latency suffix; other values are truncated
                        // to whole milliseconds.
                        val lat = if (p.latencyMs >= 0) " ${p.latencyMs.toInt()}ms" else ""
                        // A peer with a blank name is listed by its virtual IP.
                        val name = p.name.ifBlank { p.virtualIp }
                        Text("● $name $t$lat",
                            color = if (p.direct) meshDirect else meshRelay,
                            fontSize = 11.sp)
                    }
                }
            } else {
                // Shown in place of both canvas and legend whenever the engine is not running.
                Text(
                    "组网未启动，拓扑图待连接后显示",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.align(Alignment.Center)
                )
            }
        }
    }
}

/**
 * Uses binary thresholds with one decimal place, e.g. 1536 gives "1.5 KB" and 1048576 gives "1.0
 * MB". Values under 1024, including zero and negative counts, are printed as raw bytes. format
 * uses the default locale, so the decimal separator can differ.
 */
fun fmtBytes(b: Long): String = when {
    b >= 1_048_576 -> "%.1f MB".format(b / 1_048_576.0)
    b >= 1024 -> "%.1f KB".format(b / 1024.0)
    else -> "$b B"
}
