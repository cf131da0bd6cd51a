/*
 * Renders the detail page for one memo and routes every navigation or delete request out through
 * the NavSink as a NavEvent. Local state drives the page: editing swaps the read-only title, body
 * and highlight for the inline editor, current holds the latest saved copy, and previewIndex opens
 * the full-screen image dialog when it is non-null. Memos that share a tag are loaded once per
 * memo id from the repo and shown in a horizontal strip. The preview dialog saves the current
 * page's image into Pictures/flomo through the content resolver or, before Android Q, a plain
 * file. It shares the image as a FileProvider content uri.
 */
package com.callenia.flomo.ui.screens

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.FlomoCard
import com.callenia.flomo.ui.components.Highlight
import com.callenia.flomo.ui.components.RichMarkdown
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.screens.detail.InlineMemoEditor
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.util.copyMemoMarkdown
import me.saket.telephoto.zoomable.coil.ZoomableAsyncImage
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 元信息（时间、标签）字号 */
private val META_FONT = 11.sp

/**
 * 卡片详情：返回、编辑、删除、更多（复制/分享/删除）+ 标题 + 正文 + 引用 + 图片/标签 + 同标签更多。
 * — 编辑为内联编辑器，保存后本页即时刷新（不返回列表）
 * — 图片可点击全屏预览，可缩放、保存到相册、分享
 */
@Composable
fun DetailScreen(
    m: Memo,
    repo: MemoRepo,
    sink: NavSink,
) {
    // The context is captured once and reused by the clipboard copy, the toasts, the started
    // activities, and the save and share helpers in the preview dialog.
    val ctx = LocalContext.current
    // These flags are remembered without a key, so they survive recomposition but start fresh
    // whenever DetailScreen leaves and re-enters composition.
    var showMenu by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    // 当前展示的卡片：编辑保存后在此刷新，无需返回列表
    var current by remember(m.id) { mutableStateOf(m) }

    // 编辑态返回键应先退出编辑态，而非直接返回列表
    BackHandler(enabled = editing) { editing = false }

    // 同标签更多：取与当前卡片共享任意标签的其他卡片（排除自身），最多 6 张
    var sameTagMemos by remember { mutableStateOf<List<Memo>>(emptyList()) }
    // Keyed on m.id, so the query reruns when the screen is reused for a different memo. For
    // example, if the memo has tags a and b, every other memo carrying a or b qualifies, in the
    // order allOnce returns them, and the list is cut to the first 6.
    LaunchedEffect(m.id) {
        val all = repo.allOnce()
        sameTagMemos = all
            .filter { it.id != m.id && it.tags.any { tag -> tag in m.tags } }
            .take(6)
    }

    // ScreenScaffold 的 topBar 槽承载返回 + 标题 + 编辑/删除/更多
    ScreenScaffold(
        title = "",
        onBack = { sink.on(NavEvent.Back) },
        topBar = {
            // 顶部留出间距
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier
                    .padding(horizontal = 18.dp)
                    .height(56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back arrow sends the same Back event as the scaffold's onBack, so both paths
                // leave the page the same way.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, "返回",
                    Modifier.size(20.dp).clickable { sink.on(NavEvent.Back) },
                    tint = MaterialTheme.colorScheme.onBackground,
                )
                // This spacer and the one after the title take equal weight, so the leftover width
                // is split evenly on both sides of the title.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "卡片详情",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Ends the leftover width that balances the spacer before the title.
                Spacer(Modifier.weight(1f))
                // 编辑入口：切换内联编辑态
                Icon(
                    Icons.Outlined.Edit, "编辑",
                    Modifier.size(20.dp).clickable { editing = !editing },
                    tint = if (editing) brandGreen
                           else MaterialTheme.colorScheme.onBackground,
                )
                // Fixed 14dp gaps separate the edit, delete and more icons.
                Spacer(Modifier.width(14.dp))
                // 垃圾桶：先复制 Markdown，再删除
                Icon(
                    Icons.Outlined.DeleteOutline, "删除",
                    Modifier.size(20.dp).clickable {
                        // The copy runs before the event is sent, so the clipboard already holds
                        // the memo's Markdown whatever the delete handler then does with the
                        // screen.
                        copyMemoMarkdown(ctx, current)
                        sink.on(NavEvent.DeleteDetail)
                    },
                    tint = MaterialTheme.colorScheme.onBackground,
                )
                Spacer(Modifier.width(14.dp))
                // The Box gives the DropdownMenu an anchor, so the menu opens at the more icon.
                Box {
                    Icon(
                        Icons.Outlined.MoreHoriz, "更多",
                        Modifier.size(20.dp).clickable { showMenu = !showMenu },
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                    // Tapping outside the menu dismisses it, and each item also resets showMenu
                    // after its action.
                    DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                        // Unlike the trash icon, this only copies and shows a toast. Nothing is
                        // deleted.
                        DropdownMenuItem(
                            text = { Text("复制") },
                            onClick = {
                                copyMemoMarkdown(ctx, current)
                                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                                showMenu = false
                            },
                        )
                        // Shares plain text through the system chooser flow with ACTION_SEND. No
                        // image is attached.
                        DropdownMenuItem(
                            text = { Text("分享") },
                            onClick = {
                                val text = buildString {
                                    // Example: with title "A", body "B" and tags x and y, the text
                                    // is "A\nB\n#x #y". When the body is blank, its line is
                                    // skipped entirely.
                                    append(current.title)
                                    append("\n")
                                    if (current.body.isNotBlank()) {
                                        append(current.body)
                                        append("\n")
                                    }
                                    // Tags are joined by single spaces, each with a # prefix.
                                    // Nothing is appended after the last tag.
                                    if (m.tags.isNotEmpty()) {
                                        append(m.tags.joinToString(" ") { "#$it" })
                                    }
                                }
                                ctx.startActivity(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, text)
                                )
                                showMenu = false
                            },
                        )
                        // Unlike the trash icon, this delete path sends DeleteDetail without
                        // copying the Markdown first.
                        DropdownMenuItem(
                            text = { Text("删除") },
                            onClick = { sink.on(NavEvent.DeleteDetail); showMenu = false },
                        )
                    }
                }
            }
        },
    ) {
        // The content below goes into the scaffold's body slot, under the custom top bar.
        Spacer(Modifier.height(6.dp))

        // Only the title, body and highlight are swapped for the editor. The images, the meta row
        // and the same-tag strip stay visible while editing.
        if (editing) {
            // 内联编辑器；保存后 onSaved 在此即时刷新当前卡片
            InlineMemoEditor(m = current, repo = repo, onSaved = { current = it })
        } else {
            // Read-only mode reads from current, so text saved through the editor shows up here
            // without a reload.
            Text(current.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 22.sp,
                fontWeight = FontWeight.Bold, lineHeight = 32.sp)
            // The title always gets its 12dp gap. The body and highlight each add their own gap
            // only when present.
            Spacer(Modifier.height(12.dp))
            // An empty body skips both the Markdown and its spacer. A body of only whitespace is
            // still rendered.
            if (current.body.isNotEmpty()) {
                RichMarkdown(current.body)
                Spacer(Modifier.height(12.dp))
            }
            // A null highlight renders nothing. Otherwise the highlight is passed to Highlight
            // together with the value 16.
            current.highlight?.let { highlight ->
                Highlight(highlight, 16)
                Spacer(Modifier.height(12.dp))
            }
        }

        // The pager reports which page was tapped. Storing that index in previewIndex opens the
        // full-screen dialog further down.
        if (m.imagesUris.isNotEmpty()) {
            // Images come from the memo passed in, so the inline pager and the preview dialog
            // index the same list.
            ImagePager(m.imagesUris) { previewIndex = it }
            Spacer(Modifier.height(16.dp))
        }

        // The meta row shows the time, then each tag as a tappable link, then the copy icon pushed
        // to the far right.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The time text is read from current, so it reflects the memo after an inline save.
            Text(current.timeText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = META_FONT)
            // Each tag gets an 8dp gap before it, and tapping it sends OpenTag with that tag name.
            m.tags.forEach { tag ->
                Spacer(Modifier.width(8.dp))
                Text("#$tag", color = brandGreen, fontSize = META_FONT,
                    modifier = Modifier.clickable { sink.on(NavEvent.OpenTag(tag)) })
            }
            // The weighted spacer takes all remaining width, which pins the copy icon to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // 一键复制 Markdown 到剪贴板
            Icon(
                Icons.Outlined.ContentCopy, "复制 Markdown",
                Modifier.size(16.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // This is the same copy-and-toast action as the menu's copy item.
                        copyMemoMarkdown(ctx, current)
                        Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
                    },
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // The divider at reduced alpha separates the memo from the related strip below.
        Spacer(Modifier.height(12.dp))
        // The outline color is drawn at 25% alpha, so the divider stays faint.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))

        // 同标签更多：横向滑动
        if (sameTagMemos.isNotEmpty()) {
            // The header and strip appear only after the LaunchedEffect finds at least one match.
            // Until then nothing is reserved.
            Spacer(Modifier.height(20.dp))
            Text("同标签更多", color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            // The scroll state is remembered inside the if, so it resets whenever the strip
            // disappears and reappears.
            val scrollState = rememberScrollState()
            Row(
                modifier = Modifier.horizontalScroll(scrollState),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping a card sends ReplaceDetail with that memo, not a push of a new page.
                sameTagMemos.forEachIndexed { idx, other ->
                    SameTagCard(other) { sink.on(NavEvent.ReplaceDetail(other)) }
                    // Spacers go only between cards. Three cards get two gaps, and none comes
                    // after the last.
                    if (idx < sameTagMemos.lastIndex) Spacer(Modifier.width(10.dp))
                }
            }
        }
        // Trailing space so the last content is not flush with the bottom of the scroll area.
        Spacer(Modifier.height(24.dp))
    }

    // 点击图片后的全屏预览：双指缩放，右下角保存/分享
    val pageIdx = previewIndex
    // The dialog exists only while previewIndex is set. Back, a tap on the dark background, or
    // onDismissRequest all clear it to close.
    if (pageIdx != null) {
        Dialog(
            onDismissRequest = { previewIndex = null },
            properties = DialogProperties(dismissOnBackPress = true, usePlatformDefaultWidth = false),
        ) {
            // 半透明黑底，点击关闭预览
            val interaction = remember { MutableInteractionSource() }
            // 初始页 = pageIdx；用 HorizontalPager 双向滑动切换图片；pagerState.currentPage 供按钮取用
            val pagerState = rememberPagerState(
                initialPage = pageIdx, pageCount = { m.imagesUris.size })
            // The click has no ripple, and its own interaction source keeps taps on the backdrop
            // from showing feedback.
            Box(
                modifier = Modifier.fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.92f))
                    .clickable(interactionSource = interaction, indication = null) { previewIndex = null },
            ) {
                // 图片区横向滑动切换下一张/上一张（HorizontalPager）
                HorizontalPager(
                    state = pagerState,
                ) { page ->
                    // 双指缩放 + 拖动（telephoto）
                    ZoomableAsyncImage(
                        model = Uri.parse(m.imagesUris[page]),
                        contentDescription = "全屏图片 ${page + 1}/${m.imagesUris.size}",
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // 底部页码指示 (1/N)
                if (m.imagesUris.size > 1) {
                    // The counter shows only for two or more images. Example: page index 1 of 3
                    // reads "2 / 3".
                    Text(
                        "${pagerState.currentPage + 1} / ${m.imagesUris.size}",
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp),
                        color = Color.White, fontSize = 13.sp,
                    )
                }
                // 右下角操作栏：保存到相册、分享
                Row(
                    modifier = Modifier.align(Alignment.BottomEnd)
                        .padding(end = 20.dp, bottom = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 保存到相册：把当前页图片复制到 Pictures/flomo
                    Icon(
                        Icons.Outlined.Save, "保存到相册",
                        Modifier.size(22.dp).clickable {
                            // The save runs off the main thread in a new coroutine scope.
                            // saveCurrentImage saves the pager's current image and tips the result.
                            CoroutineScope(Dispatchers.IO).launch {
                                saveCurrentImage(ctx, m, pagerState)
                            }
                        },
                        tint = Color.White,
                    )
                    // 分享：系统分享当前页图片
                    Icon(
                        Icons.Outlined.Share, "分享图片",
                        Modifier.size(22.dp).clickable {
                            // Sharing uses the current page directly, with no fallback index.
                            shareImage(ctx, m.imagesUris[pagerState.currentPage])
                        },
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

/**
 * Shows a memo's images as a swipeable strip with page dots. A tapped image reports its page index
 * to the caller.
 */
@Composable
private fun ImagePager(list: List<String>, onClickImage: (Int) -> Unit) {
    // The page count lambda reads list.size, so the pager follows the list passed on each
    // recomposition.
    val pager = rememberPagerState(pageCount = { list.size })
    // 横向滑动；点图片进全屏预览 dialog
    // 底部小圆点指示页码：绿=当前页，半透明描边色=其他
    // 用 Column 包裹：大图在上，小圆点紧随其下
    Column {
        // Each page is cropped to a 1.6:1 frame with rounded corners. The surfaceVariant
        // background shows while the image loads or if it fails.
        HorizontalPager(state = pager, modifier = Modifier.fillMaxWidth()) { page ->
            AsyncImage(
                model = Uri.parse(list[page]),
                contentDescription = "卡片图片",
                modifier = Modifier.fillMaxWidth().aspectRatio(1.6f).clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).clickable { onClickImage(page) },
                contentScale = ContentScale.Crop,
            )
        }
        // A single image shows no dots.
        if (list.size > 1) {
            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                for (i in list.indices) {
                    // The dot for pager.currentPage is drawn green. The others use the outline
                    // color at 40% alpha.
                    val active = i == pager.currentPage
                    // Each dot is 6dp with 3dp padding on each side, so dot centers sit 12dp
                    // apart.
                    Box(modifier = Modifier.padding(horizontal = 3.dp).size(6.dp)
                        .clip(CircleShape)
                        .background(if (active) brandGreen else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)))
                }
            }
        }
    }
}

// 同标签更多卡片：标题行 3 行上限，省略号截断
@Composable
private fun SameTagCard(memo: Memo, onClick: () -> Unit) {
    // 同标签更多卡片：FlomoCard 样式，宽度固定 200dp
    FlomoCard(
        modifier = Modifier.width(200.dp).clip(RoundedCornerShape(20.dp)).clickable { onClick() },
    ) {
        // This card shows only the title and time. Tags and images are left out.
        Column(modifier = Modifier.padding(14.dp)) {
            // 标题为空时退回正文，再退回占位文字
            val title = memo.title.ifBlank { memo.body.ifBlank { "（无标题）" } }
            // A long title or body fallback is cut to three lines and ends in an ellipsis.
            Text(title, color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            // A small gap separates the title from the time.
            Spacer(Modifier.height(8.dp))
            // The time stays on one line. Any overflow is clipped, since no ellipsis is set.
            Text(memo.timeText, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, maxLines = 1)
        }
    }
}

/* =====================================================================
 *  保存 / 分享：全屏预览 dialog 底部按钮用。统一用公开相册路径 Pictures/flomo。
 * ===================================================================== */

/**
 * 把图片保存到公开相册（Pictures/flomo），成功返回 true。
 */
internal suspend fun saveToGallery(ctx: Context, uriStr: String): Boolean = withContext(Dispatchers.IO) {
    // Any throwable while reading, inserting or writing becomes a false return.
    try {
        // 读取源图，复制到公开相册
        val resolver = ctx.contentResolver
        // The stored string is parsed as a uri and read through the content resolver, so both file
        // and content uris can be opened here.
        val uri = Uri.parse(uriStr)
        // If the source cannot be opened, false is returned before anything is created in the
        // gallery.
        val input = resolver.openInputStream(uri) ?: return@withContext false
        // The use block closes the input stream on both branches, including when an exception is
        // thrown.
        input.use { ins ->
            val fileName = "flomo_" + SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.CHINA).format(Date()) + ".jpg"
            // From Android Q on, the image goes through MediaStore with a relative path. Older
            // versions write straight to the public directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH places the new row under Pictures/flomo.
                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/flomo")
                }
                // If the insert returns null, false is returned and nothing is written.
                val item = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return@withContext false
                // The bytes are copied unchanged from the source into the new MediaStore item.
                ctx.contentResolver.openOutputStream(item)?.use { out -> ins.copyTo(out) }
                true
            } else {
                // The public directory getter is deprecated but is only reached below Android Q.
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES + "/flomo")
                // The mkdirs result is ignored. If the folder still does not exist, the stream
                // open below throws and the catch returns false.
                dir.mkdirs()
                val f = File(dir, fileName)
                // The copy goes straight into the file, and the output stream is closed by use.
                FileOutputStream(f).use { out -> ins.copyTo(out) }
                // The scan registers the new file with the media store so gallery apps can list
                // it. No completion callback is passed.
                MediaScannerConnection.scanFile(ctx,
                    arrayOf(f.absolutePath), arrayOf("image/jpeg"), null)
                // True is returned once the copy finishes, without waiting for the scan.
                true
            }
        }
    } catch (e: Throwable) {
        // Every failure, including security and IO errors, is reported only as false.
        false
    }
}

/** 分享图片：文件路径经 FileProvider 转为 content uri 后交给系统分享。 */
private fun shareImage(ctx: Context, uriStr: String) {
    // Any failure, such as a path FileProvider cannot map, is swallowed, and no chooser opens.
    try {
        val file = File(uriStr.removePrefix("file://"))
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            ctx, "com.callenia.flomo.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            // A wildcard image type lets any image-capable receiver accept the share.
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content uri without holding storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The activity is started directly from the given context, without a chooser.
        ctx.startActivity(intent)
    } catch (_: Throwable) {
        // 失败时忽略，不致崩溃
    }
}
