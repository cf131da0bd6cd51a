/*
 * Renders the model-and-service settings area as one composable that swaps between a list page and
 * editor subpages through a single remembered view value, with a preset picker sheet drawn over
 * it. The list page reads profiles, the active id and last test results from
 * SettingsRepo.providers and caches them under a tick key, so every write through the repo must be
 * followed by a tick bump to show the change. Adding goes through the picker, which turns a
 * catalog entry into a PresetSeed, or null for a custom entry, before the editor opens. ACP
 * profiles get their own section and never take part in choosing the active provider.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.callenia.flomo.agent.provider.ModelCatalog
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.ui.components.PickItem
import com.callenia.flomo.ui.components.PickSheet
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.StatusBadge
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.theme.Spacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 模型与服务页:列表页为根,下钻供给编辑、MCP 列表/编辑子页。
 * 系统返回关闭预设面板并回到列表页。
 */
@Composable
fun ProvidersScreen(sink: NavSink) {
  // Navigation here is one level deep: every subpage, the MCP editor included, returns straight to
  // List through backToList rather than to the page it came from.
  var view by remember { mutableStateOf<ProvView>(ProvView.List) }
  var pickerOpen by remember { mutableStateOf(false) }

  fun backToList() {
    view = ProvView.List
  }

  // 子页或预设面板打开时拦截系统返回
  BackHandler(enabled = !(view is ProvView.List && !pickerOpen)) {
    // The sheet is closed first; when it was open over List, back just dismisses it and the view
    // stays List.
    pickerOpen = false
    backToList()
  }

  // 「添加」先选预设(自定义/服务商)再进编辑页
  if (pickerOpen) {
    // The sheet is only in composition while pickerOpen is true, so each opening rebuilds its item
    // list from the catalog.
    PresetPickerSheet(
      onDismiss = { pickerOpen = false },
      onPick = { seed ->
        pickerOpen = false
        view = ProvView.EditProvider("", isNew = true, seed = seed)
      },
    )
  }

  // Copying view into a local lets the when branches smart-cast to EditProvider and EditMcp, which
  // a delegated state property does not allow.
  when (val v = view) {
    ProvView.List -> ProvidersListPage(
      sink,
      onAdd = { pickerOpen = true },
      onEdit = { id -> view = ProvView.EditProvider(id, isNew = false) },
      onOpenMcp = { view = ProvView.Mcp },
    )
    is ProvView.EditProvider -> ProviderEditPage(v.id, v.isNew, v.seed) {
      // Leaving the editor puts ProvidersListPage back into composition with fresh remembered
      // state, so its reads run again without an explicit reload.
      backToList()
    }
    ProvView.Mcp -> McpListPage(
      onBack = { backToList() },
      onNew = { view = ProvView.EditMcp("", isNew = true) },
      onEdit = { id -> view = ProvView.EditMcp(id, isNew = false) },
    )
    is ProvView.EditMcp -> McpEditPage(v.id, v.isNew) { backToList() }
  }
}

/**
 * 首页:供给可直接点选切换、可临时停用(Switch),展示最近测速结果与目录元数据。
 * MCP 开关/管理点行下钻。「更新」从 models.dev 拉取最新目录。
 */
@Composable
private fun ProvidersListPage(sink: NavSink, onAdd: () -> Unit, onEdit: (String) -> Unit, onOpenMcp: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  val providers = SettingsRepo.providers
  // Bumping tick changes the key of the three remember calls below, which forces a fresh read of
  // profiles, active id and tests.
  var tick by remember { mutableIntStateOf(0) }
  val profiles = remember(tick) { providers.profiles(ctx) }
  val activeId = remember(tick) { providers.activeProfile(ctx)?.id }
  val lastTests = remember(tick) { providers.lastTests(ctx) }
  // Not keyed on tick, so the MCP summary is read again only when this page re-enters composition,
  // for example after returning from the MCP subpage.
  val mcpServers = remember { providers.mcpServers(ctx) }
  // 模型目录;「更新」后替换为最新目录
  val catalogState = remember { mutableStateOf(ModelCatalog.load(ctx)) }
  val catalog by catalogState
  val catalogLoadingState = remember { mutableStateOf(false) }
  var catalogLoading by catalogLoadingState

  // 供给变更后重新读取列表、当前供给与测速结果
  fun reload() {
    tick++
  }

  ScreenScaffold(
    "模型与服务",
    onBack = { sink.on(NavEvent.Back) },
    actions = {
      IconButton(onClick = onAdd) { Icon(Icons.Outlined.Add, "添加提供商") }
    },
  ) {
    // ACP 端点单独一节,不参与「当前模型」切换
    val modelProfiles = profiles.filter { it.kind != "acp" }
    // Every profile goes to exactly one of the two lists, since the filters on kind are
    // complementary.
    val acpProfiles = profiles.filter { it.kind == "acp" }
    Column(
      Modifier.fillMaxWidth().padding(top = Spacing.xs, bottom = Spacing.xl),
      verticalArrangement = Arrangement.spacedBy(Spacing.sectionGap),
    ) {
      SectionGroup("模型服务") {
        if (modelProfiles.isEmpty()) {
          // With no model profiles an empty card is still drawn, so the section keeps its shape
          // above the add button.
          SettingsCard { }
        } else {
          SettingsCard {
            modelProfiles.forEachIndexed { i, profile ->
              val active = profile.enabled && profile.id == activeId
              ProviderRow(
                profile = profile,
                active = active,
                test = lastTests[profile.id],
                onClick = { onEdit(profile.id) },
                onSelect = {
                  providers.applyActive(ctx, profile.id)
                  reload()
                  TopTip.show("已切换到 ${profile.name.ifBlank { profile.model }}")
                },
                onToggle = { enabled ->
                  providers.setEnabled(ctx, profile.id, enabled)
                  if (enabled && providers.activeProfile(ctx) == null) {
                    // Enabling a profile while no active profile exists makes it active, so
                    // turning one back on after all were off leaves a usable current provider.
                    providers.applyActive(ctx, profile.id)
                  }
                  reload()
                },
              )
              // Dividers go only between rows: with three profiles, indexes 0 and 1 get one and
              // index 2 does not.
              if (i < modelProfiles.lastIndex) CardDivider()
            }
          }
        }
        Spacer(Modifier.height(Spacing.xs))
        OutlinedButton(
          onClick = onAdd,
          modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
          shape = MaterialTheme.shapes.large,
        ) { Text("添加提供商", style = MaterialTheme.typography.labelLarge) }
      }

      if (acpProfiles.isNotEmpty()) {
        SectionGroup("远程 Agent 端点（ACP）") {
          SettingsCard {
            acpProfiles.forEachIndexed { i, profile ->
              RemoteRow(
                profile = profile,
                onClick = { onEdit(profile.id) },
                onToggle = { enabled ->
                  providers.setEnabled(ctx, profile.id, enabled)
                  reload()
                },
              )
              if (i < acpProfiles.lastIndex) CardDivider()
            }
          }
          Text(
            "ACP 端点不经过这里的「当前模型」。实际使用本地引擎还是哪个端点，在聊天抽屉的「Agent 引擎」里切换。",
            modifier = Modifier.padding(top = Spacing.xs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
          )
        }
      }

      // 扩展:MCP(子页下钻)+ 模型库(行内更新按钮)
      SectionGroup("扩展") {
        SettingsCard {
          SettingRow(
            Icons.Outlined.Hub,
            "MCP 服务",
            value = when {
              // The summary checks in order: no servers, then none enabled, then a count; for
              // three servers with two enabled it shows the count 2.
              mcpServers.isEmpty() -> "未添加"
              mcpServers.none { it.enabled } -> "全部已停用"
              else -> "${mcpServers.count { it.enabled }} 个已启用"
            },
            chevron = true,
            onClick = onOpenMcp,
          )
          CardDivider()
          // 模型库:行尾「更新」按钮从 models.dev 拉取最新目录
          SettingRow(
            Icons.Outlined.Inventory2,
            "模型库",
            trailing = {
              if (catalogLoading) {
                // While a refresh runs the spinner replaces the button, so it cannot be started
                // twice.
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
              } else {
                TextButton(
                  onClick = {
                    catalogLoading = true
                    scope.launch {
                      // The network refresh runs on the IO dispatcher; refreshCatalog stores the
                      // reloaded catalog, tips the counts or the error and resets the flag.
                      refreshCatalog(ctx, catalogState, catalogLoadingState)
                    }
                  },
                  enabled = !catalogLoading,
                ) { Text("更新") }
              }
            },
            value = "${catalog.size} 家 · ${catalog.sumOf { it.modelCount }} 模型",
          )
        }
        Text(
          "模型库在选模型时提供上下文长度、能力与价格的参考；「更新」从 models.dev 拉取最新目录。",
          modifier = Modifier.padding(top = Spacing.xs),
          style = MaterialTheme.typography.bodySmall,
          color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
      }
    }
  }
}

/** 一个远程 Agent 端点的卡片行（ACP）。点行编辑 / Switch 启用。 */
@Composable
private fun RemoteRow(
  profile: ProviderConfig.ProviderProfile,
  onClick: () -> Unit,
  onToggle: (Boolean) -> Unit,
) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClick = onClick)
      .padding(start = Spacing.md, end = Spacing.xs),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Column(Modifier.weight(1f)) {
      Text(
        profile.name.ifBlank { "未命名" },
        style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      // The subtitle prefers the URL, falls back to the command, and shows a placeholder only when
      // both are blank.
      Text(
        profile.acpUrl.ifBlank { profile.acpCommand.ifBlank { "未配置地址" } },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
    }
    Switch(checked = profile.enabled, onCheckedChange = onToggle)
  }
}

/**
 * 供给行:行内单选 = 当前供给(可直接点选切换,启用时生效);行内
 * Switch = enabled(参与调度);点行进编辑页。次行聚合展示模型 / 目录厂商 /
 * 最近测速。
 */
@Composable
private fun ProviderRow(
  profile: ProviderConfig.ProviderProfile,
  active: Boolean, test: ProviderConfig.LastTest?,
  onClick: () -> Unit,
  onSelect: () -> Unit,
  onToggle: (Boolean) -> Unit,
) {
  val ctx = LocalContext.current
  // The catalog lookup is cached per baseUrl and repeated only when the profile's baseUrl changes.
  val entry = remember(profile.baseUrl) { ModelCatalog.byBaseUrl(ctx, profile.baseUrl) }
  Row(
    Modifier.fillMaxWidth()
      .clickable(onClick = onClick)
      .padding(start = Spacing.xxs, end = Spacing.md, top = Spacing.xs, bottom = Spacing.xs),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Passing a null onClick leaves the radio non-interactive for disabled profiles, while a tap
    // on the row still opens the editor.
    RadioButton(selected = active, onClick = if (profile.enabled) onSelect else null)
    Spacer(Modifier.width(Spacing.xs))
    Column(Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
          profile.name.ifBlank { "未命名" },
          style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium,
          color = MaterialTheme.colorScheme.onSurface,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
          modifier = Modifier.weight(1f),
        )
        // 当前在用的一行显示徽标
        if (active) {
          Spacer(Modifier.width(Spacing.xs))
          StatusBadge("使用中", MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimaryContainer)
        }
      }
      // 次要行:模型 / 模型库厂商 / 最近测速——用 · 收成一行
      val meta = buildList {
        // The meta line always has the model part, then the catalog name if baseUrl matched an
        // entry, then the test result if one exists; a blank model, no match and a failed test
        // give just two parts.
        add(profile.model.ifBlank { "未选模型" })
        entry?.let { add(it.name) }
        test?.let {
          add(if (it.ok) "测速 ${it.latencyMs}ms" else "连接失败")
        }
      }
      Text(
        meta.joinToString(" · "),
        style = MaterialTheme.typography.bodySmall,
        color = if (test != null && !test.ok) MaterialTheme.colorScheme.error
        else MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
    }
    Spacer(Modifier.width(Spacing.xs))
    Switch(checked = profile.enabled, onCheckedChange = onToggle)
  }
}

/**
 * Shared separator for both card lists, inset to the card's horizontal padding and drawn at low
 * alpha.
 */
@Composable
internal fun CardDivider() {
  HorizontalDivider(
    Modifier.padding(horizontal = Spacing.md),
    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.12f),
  )
}

/**
 * 「添加」先弹的预设选择:按区域列出服务商,
 * 顶部一项「自定义」处理本地大模型或自建网关等无固定服务商场景。
 */
@Composable
private fun PresetPickerSheet(onDismiss: () -> Unit, onPick: (PresetSeed?) -> Unit) {
  val ctx = LocalContext.current
  val items = remember {
    // Catalog entries with a blank api are skipped, since a preset needs an address to seed the
    // editor.
    val list = ModelCatalog.load(ctx).filter { it.api.isNotBlank() }
    val byRegion = list.groupBy { it.region }
    val out = mutableListOf<PickItem>()
    // 置顶：自定义（本地 LLM / 自建网关等无固定服务商场景）
    out += PickItem(
      key = "custom",
      title = "自定义",
      subtitle = "手动填写接口地址：本地模型、自建网关等",
      section = "开始",
    )
    // 分区：服务商（plan/cn/global/agg/local）
    REGION_LABELS.forEach { (region, label) ->
      byRegion[region]?.sortedBy { it.name }?.forEach { e ->
        out += PickItem(
          key = "preset:${e.id}",
          title = e.name,
          subtitle = "${e.api.removePrefix("https://").take(40)} · ${e.modelCount} 个模型",
          section = label,
        )
      }
    }
    // 未登记的区域按原始区域名分组
    byRegion.filterKeys { it !in REGION_LABELS }.forEach { (region, group) ->
      group.sortedBy { it.name }.forEach { e ->
        out += PickItem(
          key = "preset:${e.id}",
          title = e.name,
          subtitle = "${e.api.removePrefix("https://").take(40)} · ${e.modelCount} 个模型",
          section = region,
        )
      }
    }
    out
  }
  PickSheet(
    show = true,
    title = "添加模型服务",
    items = items,
    onDismiss = onDismiss,
    onPick = { item ->
      when {
        item.key == "custom" -> onPick(null)
        item.key.startsWith("preset:") -> {
          // The catalog is loaded again and searched by id; if the entry is gone, the pick falls
          // back to null and the editor opens as a custom entry.
          val id = item.key.substringAfter("preset:")
          val e = ModelCatalog.load(ctx).firstOrNull { it.id == id }
          if (e != null) onPick(PresetSeed(
            name = e.name,
            // 目录 kind 为 anthropic 时用 anthropic 格式,其余一律 openai
            kind = if (e.kind == "anthropic") "anthropic" else "openai",
            baseUrl = e.api,
          )) else onPick(null)
        }
        else -> onPick(null)
      }
    },
    searchHint = "搜索服务商",
    emptyHint = "没有匹配的服务商，选「自定义」手填地址",
  )
}

/**
 * Keys must match the region values of catalog entries exactly; any other region ends up in the
 * raw-name sections.
 */
private val REGION_LABELS = linkedMapOf(
  "plan" to "Coding Plan",
  "cn" to "国内",
  "global" to "国际",
  "agg" to "聚合路由",
  "local" to "本地 / 自托管",
)
