/*
 * The add/edit page of one model provider profile: the form fields as text (ProviderForm), checked
 * into ProviderFormErrors before saving; a connection test (testProvider), the online model list
 * (fetchOnlineModels) offered in a PickSheet, save and delete. ProviderField is the labelled text
 * field the provider and MCP pages share.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.ui.components.ConfirmDialog
import com.callenia.flomo.ui.components.PickItem
import com.callenia.flomo.ui.components.PickSheet
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.theme.Spacing
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 数字的简短文本：1.0 → "1"，0.30 → "0.3"。 */
fun Double.shortDecimal(): String = toBigDecimal().stripTrailingZeros().toPlainString()

/** 带标签的单行输入框。 */
@Composable
fun ProviderField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    error: String? = null,
    secret: Boolean = false,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = if (placeholder.isBlank()) null else ({ Text(placeholder) }),
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 校验表单，返回逐字段错误。 */
fun ProviderForm.check(): ProviderFormErrors {
    val acp = kind == "acp"
    fun num(s: String, ok: (Double) -> Boolean, msg: String) = if (s.isBlank() || s.toDoubleOrNull()?.let(ok) == true) null else msg
    return ProviderFormErrors(
        name = if (name.isBlank()) "给这个服务起个名字" else null,
        baseUrl = if (!acp && !(baseUrl.trim().startsWith("http://") || baseUrl.trim().startsWith("https://"))) "接口地址须以 http:// 或 https:// 开头" else null,
        acp = if (acp && acpUrl.isBlank() && acpCommand.isBlank()) "填 ACP 地址或启动命令" else null,
        model = if (!acp && model.isBlank()) "选择或填写模型" else null,
        temperature = num(temperature, { it in 0.0..2.0 }, "0 到 2 之间"),
        topP = num(topP, { it > 0 && it <= 1.0 }, "0 到 1 之间"),
        maxTokens = if (maxTokens.isBlank() || (maxTokens.toIntOrNull() ?: 0) > 0) null else "正整数",
        ctxOverride = if (ctxOverride.isBlank() || (ctxOverride.toIntOrNull() ?: -1) >= 0) null else "非负整数",
        headers = if (headers.isBlank() || runCatching { JSONObject(headers) }.isSuccess) null else "须为 JSON 对象",
        extraParams = if (extraParams.isBlank() || runCatching { JSONObject(extraParams) }.isSuccess) null else "须为 JSON 对象",
    )
}

/** 表单 → 档案（沿用 [base] 的 id 与启用状态）。 */
fun ProviderForm.toProfile(base: ProviderConfig.ProviderProfile): ProviderConfig.ProviderProfile = base.copy(
    kind = kind, name = name.trim(), baseUrl = baseUrl.trim(), apiKey = apiKey.trim(),
    acpUrl = acpUrl.trim(), acpCommand = acpCommand.trim(), model = model.trim(),
    temperature = temperature.toDoubleOrNull() ?: base.temperature, topP = topP.toDoubleOrNull() ?: base.topP,
    maxTokens = maxTokens.toIntOrNull() ?: base.maxTokens, ctxOverride = ctxOverride.toIntOrNull() ?: 0,
    reasoningEffort = reasoningEffort,
    headers = runCatching { JSONObject(headers) }.getOrNull()?.let { h -> h.keys().asSequence().associateWith { h.optString(it) } } ?: emptyMap(),
    extraParams = extraParams.trim(),
)

private val KINDS = linkedMapOf("openai" to "OpenAI 兼容", "anthropic" to "Anthropic", "acp" to "ACP 智能体")

/**
 * 供给编辑页。[seed] 为预设（名称/接口/地址）；保存、删除后调 [onDone]。
 */
@Composable
fun ProviderEditPage(id: String, isNew: Boolean, seed: PresetSeed?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = SettingsRepo.providers
    val original = remember {
        if (isNew) ProviderConfig.ProviderProfile(name = seed?.name.orEmpty(), kind = seed?.kind ?: "openai", baseUrl = seed?.baseUrl.orEmpty())
        else store.profiles(ctx).firstOrNull { it.id == id }
    }
    if (original == null) {
        LaunchedEffect(Unit) { TopTip.show("这个服务已经被删除", false); onDone() }
        return
    }
    var form by remember { mutableStateOf(ProviderForm.from(original)) }
    var errors by remember { mutableStateOf(ProviderFormErrors()) }
    val isTesting = remember { mutableStateOf(false) }
    val testResult = remember { mutableStateOf<ProviderConfig.TestResult?>(null) }
    val isFetching = remember { mutableStateOf(false) }
    val onlineModels = remember { mutableStateOf<List<String>>(emptyList()) }
    var pickModel by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    fun validated(): ProviderConfig.ProviderProfile? {
        errors = form.check()
        return if (errors.any) null else form.toProfile(original)
    }

    ScreenScaffold(title = if (isNew) "添加模型服务" else "编辑模型服务", onBack = onDone) {
        Column(Modifier.fillMaxWidth().padding(vertical = Spacing.Xs), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                KINDS.forEach { (k, label) ->
                    FilterChip(selected = form.kind == k, onClick = { form = form.copy(kind = k) }, label = { Text(label) })
                }
            }
            ProviderField("名称", form.name, { form = form.copy(name = it) }, error = errors.name)
            if (form.kind == "acp") {
                ProviderField("ACP 地址", form.acpUrl, { form = form.copy(acpUrl = it) }, "ws://主机:端口", KeyboardType.Uri, errors.acp)
                ProviderField("启动命令", form.acpCommand, { form = form.copy(acpCommand = it) }, "本机 ACP 进程（无地址时用）")
            } else {
                ProviderField("接口地址", form.baseUrl, { form = form.copy(baseUrl = it) }, "https://…/v1", KeyboardType.Uri, errors.baseUrl)
                ProviderField("API Key", form.apiKey, { form = form.copy(apiKey = it) }, secret = true)
                ProviderField("模型", form.model, { form = form.copy(model = it) }, error = errors.model)
                OutlinedButton(
                    enabled = !isFetching.value,
                    onClick = {
                        val p = validated() ?: return@OutlinedButton
                        isFetching.value = true
                        scope.launch {
                            fetchOnlineModels(store, p, onlineModels, isFetching)
                            if (onlineModels.value.isNotEmpty()) pickModel = true
                        }
                    },
                ) { Text(if (isFetching.value) "拉取中…" else "拉取在线模型") }
                ProviderField("temperature", form.temperature, { form = form.copy(temperature = it) }, keyboardType = KeyboardType.Decimal, error = errors.temperature)
                ProviderField("top_p", form.topP, { form = form.copy(topP = it) }, keyboardType = KeyboardType.Decimal, error = errors.topP)
                ProviderField("max_tokens", form.maxTokens, { form = form.copy(maxTokens = it) }, keyboardType = KeyboardType.Number, error = errors.maxTokens)
                ProviderField("上下文长度（留空用模型库）", form.ctxOverride, { form = form.copy(ctxOverride = it) }, keyboardType = KeyboardType.Number, error = errors.ctxOverride)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("off", "low", "medium", "high").forEach { e ->
                        FilterChip(selected = form.reasoningEffort == e, onClick = { form = form.copy(reasoningEffort = e) }, label = { Text("思考 $e") })
                    }
                }
                ProviderField("自定义 Header（JSON）", form.headers, { form = form.copy(headers = it) }, "{\"X-Key\":\"v\"}", error = errors.headers)
                ProviderField("额外参数（JSON）", form.extraParams, { form = form.copy(extraParams = it) }, error = errors.extraParams)
            }
            OutlinedButton(
                enabled = !isTesting.value,
                onClick = {
                    val p = validated() ?: return@OutlinedButton
                    isTesting.value = true
                    scope.launch { testProvider(store, p, ctx, isTesting, testResult) }
                },
            ) { Text(if (isTesting.value) "测试中…" else "测试连接") }
            testResult.value?.let { r ->
                Text(
                    if (r.ok) "连接成功 · ${r.latencyMs}ms · ${r.detail}" else "连接失败：${r.detail}",
                    color = if (r.ok) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(
                onClick = {
                    val p = validated() ?: return@Button
                    store.upsertProfile(ctx, p)
                    if (store.activeProfile(ctx) == null && p.enabled) store.applyActive(ctx, p.id)
                    TopTip.show("已保存 ${p.name}")
                    onDone()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("保存") }
            if (!isNew) TextButton(onClick = { confirmDelete = true }, modifier = Modifier.fillMaxWidth()) {
                Text("删除", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    PickSheet(
        show = pickModel,
        title = "选择模型",
        items = onlineModels.value.map { PickItem(key = it, title = it, selected = it == form.model) },
        onDismiss = { pickModel = false },
        onPick = { form = form.copy(model = it.key); pickModel = false },
        searchHint = "搜索模型",
    )
    if (confirmDelete) ConfirmDialog(
        title = "删除服务",
        body = "「${original.name.ifBlank { "未命名" }}」的配置会被删除，无法恢复。",
        confirmText = "删除",
        destructive = true,
        onConfirm = { confirmDelete = false; store.deleteProfile(ctx, original.id); onDone() },
        onDismiss = { confirmDelete = false },
    )
}
