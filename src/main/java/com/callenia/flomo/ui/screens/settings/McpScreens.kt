/*
 * Two Compose screens for managing the MCP servers stored in SettingsRepo.providers: a list page
 * and an add/edit page. The list page reads the stored servers into local state. Its enabled
 * switches write straight back through upsertMcpServer, and the list is then read again so the
 * rows match the store. The edit page copies one stored server, or a fresh McpServer for a new
 * one, into local form state. It rebuilds a server from that state through current() for the
 * connection test and for saving, and it writes to the store only on Save or Delete. Navigation is
 * left to the callers through onBack, onNew, onEdit and onDone.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.callenia.flomo.data.ProviderConfig.McpServer
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.ui.components.ConfirmDialog
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.theme.Spacing
import kotlinx.coroutines.launch

// 传输方式 → 界面上展示的名字。
val TRANSPORT_LABELS = mapOf(
    "http" to "HTTP",
    "sse" to "SSE",
    "stdio" to "本地命令",
)

/**
 * Shows every stored MCP server with its transport, its target and how many of its tools are
 * disabled. Tapping a row passes that server's id to onEdit, and both the top-bar action and the
 * bottom button call onNew.
 */
@Composable
fun McpListPage(onBack: () -> Unit, onNew: () -> Unit, onEdit: (id: String) -> Unit) {
    val ctx = LocalContext.current
    val store = SettingsRepo.providers
    // remember keeps this list across recompositions, so it changes only when the switch handler
    // below reassigns it after writing to the store.
    var servers by remember { mutableStateOf(store.mcpServers(ctx)) }

    ScreenScaffold(
        title = "MCP 服务",
        onBack = onBack,
        actions = {
            IconButton(onClick = onNew) {
                Icon(Icons.Outlined.Add, contentDescription = "添加 MCP 服务")
            }
        },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = Spacing.Xs, bottom = Spacing.Xl),
            verticalArrangement = Arrangement.spacedBy(Spacing.SectionGap),
        ) {
            SectionGroup(title = "已添加") {
                // With no stored servers, a single placeholder card takes the place of the rows,
                // but the add button below is still shown.
                if (servers.isEmpty()) {
                    SettingsCard {
                        Text(
                            "还没有添加 MCP 服务",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.padding(
                                horizontal = Spacing.Md, vertical = 14.dp),
                        )
                    }
                } else {
                    SettingsCard {
                        // The index is kept only to decide where dividers go.
                        servers.forEachIndexed { index, server ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .clickable { onEdit(server.id) }
                                    .padding(start = Spacing.Md, end = Spacing.Xs),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        server.name.ifBlank { "未命名" },
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodyLarge,
                                        fontWeight = FontWeight.Medium,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // A transport value missing from TRANSPORT_LABELS falls back
                                    // to its raw string, so an unlisted value such as grpc is
                                    // shown as grpc.
                                    val transport = TRANSPORT_LABELS[server.transport] ?: server.transport
                                    // A stdio server usually has a blank url, so its command is
                                    // shown instead. If both are blank, the line starts with only
                                    // the transport label and a separator.
                                    val target = server.url.ifBlank { server.command }
                                    val disabledCount = server.disabledTools.size
                                    // Worked example: an HTTP server whose url is example.org/mcp
                                    // and which has 2 disabled tools renders as HTTP ·
                                    // example.org/mcp followed by the suffix for 2 disabled tools.
                                    // With 0 disabled tools, the suffix is empty.
                                    val toolSummary = if (disabledCount > 0) " · 已停用 $disabledCount 个工具" else ""
                                    Text(
                                        "$transport · $target$toolSummary",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                // Switch 即时落盘：开关状态直接写仓库，不需要进详情改了再保存。
                                Switch(
                                    checked = server.enabled,
                                    onCheckedChange = { checked ->
                                        store.upsertMcpServer(ctx, server.copy(enabled = checked))
                                        servers = store.mcpServers(ctx)
                                    },
                                )
                            }
                            // Dividers go only between rows. With 3 servers, rows 0 and 1 get one
                            // and row 2 (lastIndex) does not.
                            if (index < servers.lastIndex) CardDivider()
                        }
                    }
                }
                Spacer(Modifier.height(Spacing.Xs))
                OutlinedButton(
                    onClick = onNew,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = MaterialTheme.shapes.large,
                ) {
                    Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(Spacing.Xs))
                    Text("添加 MCP 服务")
                }
            }
            Text(
                "MCP 服务通过标准协议给 Agent 增加工具；每个服务里的工具可以在详情页单独启停。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * MCP 服务的新增/编辑页。连接字段复用 [ProviderField]；"连接并拉取工具"展示拉到的工具，
 * 并收集哪些工具不启用。
 *
 * @param id 已有服务 ID；[isNew] 为 true 时新建。已有记录找不到则 Tip + 回列表。
 */
@Composable
fun McpEditPage(id: String, isNew: Boolean, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = SettingsRepo.providers
    // This is looked up once and kept for the life of this composable. Every form default and the
    // dirty check compare against this snapshot, not against the store.
    val original = remember {
        if (isNew) McpServer() else store.mcpServers(ctx).firstOrNull { it.id == id }
    }
    // For a missing record, the effect runs once (key Unit), shows the tip and calls onDone. The
    // early return stops the rest of the page from composing with a null original.
    if (original == null) {
        LaunchedEffect(Unit) {
            TopTip.show("这个 MCP 服务已经被删除", false)
            onDone()
        }
        return
    }

    // These are editable copies of the stored fields. Changes here stay on this page until Save
    // writes them through current().
    var name by remember { mutableStateOf(original.name) }
    var transport by remember { mutableStateOf(original.transport) }
    var url by remember { mutableStateOf(original.url) }
    var command by remember { mutableStateOf(original.command) }
    // disabled starts from the stored list, and each toggle replaces it with a new collection
    // rather than changing it in place. The equality check in dirty therefore sees every change.
    val disabled = remember { mutableStateOf(original.disabledTools) }
    // This stays empty until a connection test succeeds. The tools section below is drawn only
    // when it holds at least one name.
    val tools = remember { mutableStateOf<List<String>>(emptyList()) }
    // This holds the result text for both success and failure; testOk picks whether it is drawn in
    // the normal or the error colour.
    var testError by remember { mutableStateOf<String?>(null) }
    var testOk by remember { mutableStateOf(true) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // This is true while listTools is running. It disables the test button and swaps the button's
    // label for a spinner.
    val loading = remember { mutableStateOf(false) }

    // The server is built from the original with copy, so the id, the enabled flag and any other
    // stored fields carry over unchanged. The text fields are trimmed here rather than while
    // typing.
    fun current(): McpServer = original.copy(
        name = name.trim(),
        transport = transport,
        url = url.trim(),
        command = command.trim(),
        disabledTools = disabled.value,
    )

    /** 有待办返回补填提示，全填齐返回 null。 */
    fun missing(): String? = when {
        // The checks run in order and return the first gap, so a blank name wins over a blank url.
        // A stdio server needs only a command and any other transport needs only a url; the hidden
        // field may stay blank.
        name.isBlank() -> "给这个服务起个名字"
        transport == "stdio" && command.isBlank() -> "填启动命令"
        transport != "stdio" && url.isBlank() -> "填服务地址"
        else -> null
    }

    // The comparison uses the raw input. Adding a trailing space therefore counts as a change,
    // even though current() would trim it away before saving. The value is recomputed on every
    // recomposition.
    val dirty = name != original.name || transport != original.transport ||
        url != original.url || command != original.command ||
        disabled.value != original.disabledTools

    // The system back gesture and the top-bar back arrow both come here, so leaving with unsaved
    // edits always asks for confirmation first.
    fun requestBack() {
        if (dirty) confirmDiscard = true else onDone()
    }
    // This intercepts system back while the page is shown, so the back gesture cannot skip the
    // discard check.
    BackHandler { requestBack() }

    ScreenScaffold(
        title = if (isNew) "添加 MCP 服务" else "编辑 MCP 服务",
        onBack = { requestBack() },
    ) {
        // This is the keyboard height in pixels. Zero means the keyboard is hidden, and that
        // decides whether the bottom save bar is drawn.
        val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
        val imeClosed = imeBottom == 0
        // The weight takes the remaining height so the save bar stays pinned below. The content
        // scrolls, and imePadding keeps fields above the keyboard.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .imePadding(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.Xs, bottom = Spacing.SectionGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.SectionGap),
            ) {
                SectionGroup(title = "连接") {
                    SettingsCard {
                        Column(
                            modifier = Modifier.padding(
                                horizontal = Spacing.Md, vertical = Spacing.Xs),
                            verticalArrangement = Arrangement.spacedBy(Spacing.Xs),
                        ) {
                            Text(
                                "传输方式",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.Xs)) {
                                // There is one chip per TRANSPORT_LABELS entry, in map order:
                                // http, sse, stdio. Switching changes only which field is shown;
                                // the other field keeps its text and is still passed into
                                // current().
                                TRANSPORT_LABELS.forEach { (value, label) ->
                                    FilterChip(
                                        selected = transport == value,
                                        onClick = { transport = value },
                                        label = { Text(label) },
                                    )
                                }
                            }
                            ProviderField(
                                label = "名称",
                                value = name,
                                onValueChange = { name = it },
                            )
                            // stdio servers are configured by a local command and every other
                            // transport by a url. Only the field that missing() checks for this
                            // transport is shown.
                            if (transport == "stdio") {
                                ProviderField(
                                    label = "启动命令",
                                    value = command,
                                    onValueChange = { command = it },
                                    placeholder = "本机 MCP 服务器进程，每行一条 JSON-RPC 消息",
                                )
                            } else {
                                ProviderField(
                                    label = "服务地址",
                                    value = url,
                                    onValueChange = { url = it },
                                    placeholder = "形如 http://主机:端口/mcp",
                                    keyboardType = KeyboardType.Uri,
                                )
                            }
                            // Testing is blocked while a request runs and until missing() finds no
                            // gap, so listTools is never called with an incomplete form.
                            val canTest = !loading.value && missing() == null
                            OutlinedButton(
                                onClick = {
                                    val server = current()
                                    loading.value = true
                                    testError = null
                                    // 拉取工具列表；无论成败都复位 loading。
                                    scope.launch {
                                        // The server was captured before launch, so edits typed
                                        // while the request runs do not change what is tested.
                                        // finally resets loading on every outcome, including
                                        // exceptions that the catch does not handle.
                                        try {
                                            // This replaces the shown tool list wholesale.
                                            // disabled is not filtered against it, so names of
                                            // tools that no longer appear stay disabled.
                                            val all = McpService(server, ctx).listTools()
                                            tools.value = all
                                            testOk = true
                                            // A connection with 0 tools gets the no-tools message,
                                            // while one with 5 tools reports a count of 5. Both
                                            // are drawn in the normal colour because testOk is
                                            // true.
                                            testError = if (all.isEmpty()) "已连接，但没有发现工具" else "已连接，共 ${all.size} 个工具"
                                        } catch (e: McpError) {
                                            // On failure the list is cleared, which hides the
                                            // tools section, and testOk switches the message to
                                            // the error colour.
                                            tools.value = emptyList()
                                            testOk = false
                                            testError = e.message ?: "连接失败"
                                        } finally {
                                            loading.value = false
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                enabled = canTest,
                            ) {
                                // The spinner replaces the label only while loading, so the button
                                // keeps its size and stays disabled through canTest.
                                if (loading.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text("连接并拉取工具")
                                }
                            }
                            // testError is a delegated var, so it is copied to a local val before
                            // the null check can smart-cast it.
                            val msg = testError
                            if (msg != null) {
                                Text(
                                    msg,
                                    color = if (testOk) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                }

                // This section exists only after a successful test that found tools. Tool toggles
                // are therefore possible only for names the server actually reported.
                if (tools.value.isNotEmpty()) {
                    SectionGroup(title = "工具（关闭后不进 Agent 的工具面）") {
                        SettingsCard {
                            tools.value.forEach { tool ->
                                // 开关即时反映"是否进 Agent 工具面"；保存时才落盘。
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 48.dp)
                                        .padding(start = Spacing.Md, end = Spacing.Xs),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        tool,
                                        modifier = Modifier.weight(1f),
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                    // A tool shows as on when its name is not in disabled. Turning
                                    // it on removes the name and turning it off adds it. The new
                                    // collection makes dirty true until Save.
                                    Switch(
                                        checked = tool !in disabled.value,
                                        onCheckedChange = { on ->
                                            disabled.value = if (on) disabled.value - tool else disabled.value + tool
                                        },
                                    )
                                }
                            }
                        }
                    }
                }

                // A new server has nothing stored yet, so the delete button appears only when
                // editing an existing record.
                if (!isNew) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                    OutlinedButton(
                        onClick = { confirmDelete = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        shape = MaterialTheme.shapes.large,
                    ) {
                        Icon(
                            Icons.Outlined.DeleteOutline,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.width(Spacing.Xs))
                        // The label uses the stored name, not the edited one, and falls back to
                        // the untitled text when that name is blank.
                        Text(
                            "删除「${original.name.ifBlank { "未命名" }}」",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }

        // 底部"添加/保存"按钮只在键盘收起时显示，键盘弹起时让出空间。
        if (imeClosed) {
            // The save bar is drawn only while the keyboard is hidden. It sits outside the
            // scrolling column, so it stays at the bottom.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
            // The button is never disabled, so the form is checked again here. The first missing
            // prompt is shown and nothing is saved. Otherwise the trimmed server from current() is
            // upserted under the original id, and the page closes.
            Button(
                onClick = {
                    val missing = missing()
                    if (missing != null) {
                        TopTip.show(missing, false)
                        return@Button
                    }
                    store.upsertMcpServer(ctx, current())
                    TopTip.show(if (isNew) "已添加 MCP 服务" else "已保存")
                    onDone()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.Xs, bottom = Spacing.Md)
                    .heightIn(min = 48.dp),
                shape = MaterialTheme.shapes.large,
            ) {
                Text(if (isNew) "添加" else "保存")
            }
        }
    }

    // Confirming closes the dialog and leaves through onDone without saving. Dismissing keeps the
    // edits and stays on the page.
    if (confirmDiscard) {
        ConfirmDialog(
            title = "放弃未保存的修改？",
            body = "刚才改的内容还没有保存，离开后会丢失。",
            confirmText = "放弃",
            destructive = true,
            onConfirm = { confirmDiscard = false; onDone() },
            onDismiss = { confirmDiscard = false },
        )
    }
    // Deletion uses original.id, so it removes the stored record even if the form was edited
    // first. The dialog is closed before the store call, and then the page leaves.
    if (confirmDelete) {
        ConfirmDialog(
            title = "删除这个 MCP 服务？",
            body = "「${original.name.ifBlank { "未命名" }}」的配置会被删除，无法恢复。",
            confirmText = "删除",
            destructive = true,
            onConfirm = {
                confirmDelete = false
                store.deleteMcpServer(ctx, original.id)
                TopTip.show("已删除", false)
                onDone()
            },
            onDismiss = { confirmDelete = false },
        )
    }
}
