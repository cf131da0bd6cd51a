/*
 * Shows a modal update prompt whose look and main action depend only on the integer progress the
 * caller passes in. The dialog keeps no download state of its own. On each recomposition, progress
 * is sorted into one of three modes: idle, downloading or done. That mode picks the button label,
 * the button background, the progress bar, the hint text and which callback a tap fires. A flag
 * set once on first composition drives a spring scale-in of the whole card, and an interaction
 * source shared with the main button makes it shrink while pressed.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.callenia.flomo.net.pb.stores.AppRelease
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.ui.theme.updateBg
import com.callenia.flomo.ui.theme.updateChipBg
import com.callenia.flomo.ui.theme.updateHint
import com.callenia.flomo.ui.theme.updateText
import com.callenia.flomo.ui.theme.updateTrack
import kotlin.ranges.coerceIn

/**
 * 应用内更新弹窗。
 *
 * @param release  服务端返回的版本信息（notes / versionName）
 * @param progress 下载进度；负数表示未开始（显示"立即升级"按钮），
 *                 0-100 表示下载中（显示进度条），101 及以上表示下载完成（显示"安装更新"按钮）
 * @param onUpdate 用户点击"立即升级"时的回调
 * @param onInstall 用户点击"安装更新"时的回调
 * @param onDismiss 用户点击"稍后提醒我"时的回调
 */
@Composable
fun UpdateDialog(
    release: AppRelease,
    progress: Int,
    onUpdate: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // 入场弹性动画
    var animIn by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once when the dialog enters composition, so animIn is false for
    // the first frame and then becomes true; that change is what makes the scale animate from 0.86
    // to 1, and starting the flag at true would skip the entrance.
    LaunchedEffect(Unit) { animIn = true }
    // A damping ratio below 1 (here 0.62) lets the spring overshoot slightly past 1 before it
    // settles, which gives the bounce; the stiffness of 380 sets how quickly it gets there.
    val rawScale by animateFloatAsState(
        targetValue = if (animIn) 1f else 0.86f,
        animationSpec = spring(dampingRatio = 0.62f, stiffness = 380f),
        label = "updateDialogScale",
    )
    val scale = rawScale  // 入场动画缩放

    // The two ranges do not overlap, so at most one flag is true; for example -1 gives idle (both
    // false), 0 and 100 give downloading, and 101 gives done.
    val isDownloading = progress in 0..100
    val isDownloadDone = progress >= 101

    // 外层用 Dialog 居中显示
    Dialog(
        onDismissRequest = { /* 点外部或返回键不关闭 */ },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // ===== 弹窗卡片 =====
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .padding(horizontal = 34.dp)
                .scale(scale)
                .clip(RoundedCornerShape(22.dp))
                .background(Color.White)
                .padding(bottom = 14.dp),
        ) {
            // 顶部渐变
            Box(
                contentAlignment = Alignment.TopStart,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.linearGradient(listOf(brandGreen, brandGreen.copy(alpha = 0.72f)))
                    )
                    .padding(horizontal = 22.dp, vertical = 18.dp),
            ) {
                // The title and the version row stack left-aligned inside the gradient header,
                // which spans the full card width.
                Column(horizontalAlignment = Alignment.Start) {
                    Text(
                        text = "🎉 发现新版本",
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color.White,
                    )
                    Spacer(Modifier.height(8.dp))
                    // 版本 badge + 大小说明
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The badge is translucent white over the green gradient, so it reads as a
                        // lighter chip without a colour of its own.
                        Box(
                            contentAlignment = Alignment.TopStart,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color.White.copy(alpha = 0.22f))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                        ) {
                            // The "v" prefix is added here, so a versionName of "2.3.0" shows as
                            // "v2.3.0".
                            Text(
                                text = "v" + release.versionName,
                                fontSize = 12.sp,
                                color = Color.White,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "更新大小约 3.5 MB",
                            fontSize = 11.sp,
                            color = Color.White.copy(alpha = 0.85f),
                        )
                    }
                }
            }

            // 版本说明区（可滚动）
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 22.dp)
                    .height(180.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(updateBg)
                    .verticalScroll(rememberScrollState())
                    .padding(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The notes area has a fixed height of 180dp and scrolls vertically, so long notes
                // scroll inside it instead of making the dialog taller; the padding comes after
                // verticalScroll, so it scrolls together with the text.
                val notes = release.notes
                // isNotBlank treats an empty or whitespace-only string as missing, so the fallback
                // sentence is shown and the area is never empty.
                val displayNotes = if (notes.isNotBlank()) notes else "性能优化与问题修复。"
                Text(
                    text = displayNotes,
                    fontSize = 13.sp,
                    color = updateText,
                    lineHeight = 21.sp,
                )
            }

            // ===== 按钮区 =====
            val pressInteraction = remember { MutableInteractionSource() }
            // The press state is read from the same interaction source that is passed to clickable
            // below, so only presses on the main button trigger the shrink; because indication is
            // null there is no ripple, and the shrink is the only press feedback.
            val isPressed by pressInteraction.collectIsPressedAsState()
            val btnScale by animateFloatAsState(
                targetValue = if (isPressed) 0.97f else 1f,
                animationSpec = spring(stiffness = 500f),
                label = "btnScale",
            )

            // Scale is applied before clip and background, so the whole rounded pill shrinks,
            // including the chip colour. The clickable covers the whole column, bar and hint
            // included, and is disabled while downloading, so taps during a download do nothing.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
                modifier = Modifier
                    .padding(start = 22.dp, top = 16.dp, end = 22.dp)
                    .fillMaxWidth()
                    .scale(btnScale)
                    .clip(RoundedCornerShape(23.dp))
                    .background(
                        if (isDownloading) updateChipBg else Color.Transparent
                    )
                    .clickable(
                        interactionSource = pressInteraction,
                        indication = null,
                        enabled = !isDownloading,
                    ) {
                        // Since the click is disabled during a download, only idle and done reach
                        // this line; for example progress -1 calls onUpdate and 101 calls
                        // onInstall.
                        if (isDownloadDone) onInstall() else onUpdate()
                    },
            ) {
                // 主按钮区（绿色渐变，下载中透明）
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .background(
                            if (isDownloading) {
                                // A gradient of two transparent colours keeps both branches as a
                                // Brush, and lets the outer chip colour show through while
                                // downloading.
                                Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
                            } else {
                                // copy replaces only the RGB channels and keeps brandGreen's
                                // alpha, so the gradient always ends on this fixed lighter green.
                                Brush.linearGradient(
                                    listOf(
                                        brandGreen,
                                        brandGreen.copy(red = 0.35f, green = 0.72f, blue = 0.45f),
                                    )
                                )
                            }
                        ),
                ) {
                    // The label colour switches to updateText while downloading, because white
                    // text would not show on the light chip background.
                    Text(
                        text = when {
                            isDownloadDone -> "安装更新"
                            // Inside this branch progress is already within 0..100, so a value of
                            // 42 reads as "下载中 42%".
                            isDownloading -> "下载中 ${progress.coerceIn(0, 100)}%"
                            else -> "立即升级"
                        },
                        fontSize = 16.sp,
                        color = if (isDownloading) updateText else Color.White,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // 下载进度条 / 安装就绪提示
                if (isDownloading) {
                    // The lambda divides the clamped value by 100f to get the fraction the
                    // indicator expects, so 35 becomes 0.35.
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0, 100) / 100f },
                        color = brandGreen,
                        trackColor = updateTrack,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                    )
                }
                // The hint appears only in done mode, under the button, as a second cue next to
                // the changed label.
                if (isDownloadDone) {
                    Text(
                        text = "下载完成，点击安装",
                        fontSize = 11.sp,
                        color = brandGreen,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
            }

            // "稍后提醒我" 文字按钮（下载中不可点）
            Text(
                text = if (isDownloading) "下载中，请稍候…" else "稍后提醒我",
                fontSize = 12.sp,
                color = updateHint,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .clickable(enabled = !isDownloading) { onDismiss() }
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}
