/*
 * Shows an error message as a one-line tinted strip, while keeping the full text reachable through
 * a dialog and the clipboard. A remembered showDialog flag controls the dialog: the details button
 * sets it, and either dismissal path clears it. The same message string feeds the strip, the
 * clipboard copy and the dialog body, unchanged. The dialog is composed only while the flag is
 * true, so closing it removes it entirely.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 紧凑单行错误卡片 + 信息图标
 * + "查看详情"/"复制"两个小按钮。点查看详情打开对话框显示完整 message。
 */
@Composable
fun ErrorBannerCard(
    message: String,
    modifier: Modifier = Modifier,
) {
    // The flag is local to each call site. If message changes while the dialog is open, the dialog
    // shows the new text.
    var showDialog by remember { mutableStateOf(false) }
    // The clipboard is read here during composition because the onClick lambdas below are not
    // composable and cannot read composition locals.
    val clipboard = LocalClipboardManager.current
    val shape = MaterialTheme.shapes.medium
    // At 30% alpha, the container colour blends with whatever lies beneath the card rather than
    // covering it.
    val bg = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.4f))

    // The vertical padding sits outside the Surface, so two stacked banners are 8dp apart. A
    // horizontal padding of 0 keeps the card edges aligned with the caller's width.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
        shape = shape,
        color = bg,
        border = border,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description; the message text carries
            // the meaning.
            Icon(
                imageVector = Icons.Outlined.Info,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.error,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the text only the width left over after the icon, the spacer and
            // both buttons. Long messages are cut with an ellipsis instead of pushing the buttons
            // off the row. With maxLines = 1, a multi-line message such as a stack trace shows
            // only its first line.
            Text(
                text = message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            TextButton(onClick = { showDialog = true }) {
                Text("查看详情")
            }
            // The copy happens before TopTip.show, so the notice follows a completed clipboard
            // write.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(message))
                TopTip.show("错误已复制")
            }) {
                Text("复制")
            }
        }
    }

    if (showDialog) {
        // Tapping outside the dialog or pressing back also clears the flag, just as the close
        // button does.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) { Text("关闭") }
            },
            title = { Text("错误详情") },
            text = {
                // 完整错误文本：限高滚动展示；用 CodeFonts 等宽字体让堆栈好看
                Text(
                    text = message,
                    modifier = Modifier
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                    fontSize = 13.sp,
                    fontFamily = CodeFonts.family(),
                )
            },
        )
    }
}
