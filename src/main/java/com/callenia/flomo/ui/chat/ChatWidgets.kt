/*
 * Stateless Compose pieces for a chat screen: a typing indicator, an empty-state hero, selectable
 * function chips, a multi-select action bar, a two-stroke menu icon and a capability badge. Each
 * reads its colors from MaterialTheme.colorScheme during composition, so all of them follow the
 * active theme. Animation state stays inside each composable, either as an infinite transition or
 * as animate*AsState driven by a parameter, and none of it is shared. Selection, counts and
 * actions belong to the caller, which passes them in as values and gets them back through lambdas.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TypingIndicator() {
    val mc = MaterialTheme.colorScheme

    val transition = rememberInfiniteTransition(label = "typing")
    // The phase runs from 0 to 3 over 900 ms and then jumps back to 0, because the default repeat
    // mode is Restart. The highlight therefore steps left to right in a loop.
    val dotStep by transition.animateFloat(
        initialValue = 0f, targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(900)),
        label = "typingPhase"
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        for (i in 0..2) {
            // toInt truncates, so dot i is lit while the phase is in [i, i+1). For example, a
            // phase of 1.7 gives 1 and lights the middle dot. A phase of exactly 3 matches no dot,
            // so at most one dot is lit at any moment.
            val isActive = dotStep.toInt() == i
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (isActive) mc.primary else mc.outline)
            )
        }
    }
}

@Composable
fun EmptyChatHero(modifier: Modifier = Modifier) {
    val mc = MaterialTheme.colorScheme
    // remember keeps the randomly picked greeting stable across recompositions. A new pick happens
    // only when this composable leaves the composition and enters it again.
    val greeting = remember {
        listOf("嗨！今天想聊些什么？", "欢迎回来，随时开始吧").random()
    }
    // Reverse mode grows the badge from 1.0 to 1.06 over 1600 ms and then shrinks it back, giving
    // a 3.2 s breathing cycle.
    val heroScale by rememberInfiniteTransition(label = "heroBreathe").animateFloat(
        initialValue = 1f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "heroScale"
    )
    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Box(
            modifier = Modifier
                .size(width = 44.dp, height = 34.dp)
                .graphicsLayer{ scaleX = heroScale; scaleY = heroScale }
                .clip(RoundedCornerShape(12.dp))
                .background(mc.primary),
            contentAlignment = Alignment.Center
        ) {
            Text("M", color = mc.onPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(28.dp))
        Text(greeting, color = mc.onSurface, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun FuncChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    val mc = MaterialTheme.colorScheme
    val hapticFeedback = LocalHapticFeedback.current

    // 按压缩放动画
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A damping ratio of 0.6 is below 1, so the chip slightly overshoots when it springs back to
    // 1f after release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.6f, stiffness = 700f),
        label = "chipScale"
    )

    // 选中状态背景色动画
    val chipBg by animateColorAsState(
        if (selected) mc.primaryContainer else Color.Transparent,
        animationSpec = tween(200),
        label = "chipBg"
    )

    Surface(
        onClick = { hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove); onClick() },
        modifier = Modifier.height(26.dp).graphicsLayer { scaleX = scale; scaleY = scale },
        shape = RoundedCornerShape(999.dp),
        color = chipBg,
        interactionSource = interactionSource
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(12.dp), tint = if (selected) mc.primary else mc.onSurfaceVariant)
            Spacer(Modifier.width(4.dp))
            Text(label, color = if (selected) mc.primary else mc.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
fun MultiSelectBar(
    selectedCount: Int,
    onSelectAll: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
    onCancel: () -> Unit
) {
    val mc = MaterialTheme.colorScheme
    // The half-alpha surfaceVariant lets the content behind the bar show through faintly.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = mc.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                "已选 ${selectedCount} 条", color = mc.primary,
                fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
            // The weighted spacer takes all leftover width, which pushes the four actions to the
            // right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "全选", color = mc.onSurfaceVariant, fontSize = 13.sp,
                modifier = Modifier.clickable { onSelectAll() }.padding(horizontal = 6.dp, vertical = 4.dp)
            )
            Text(
                "复制", color = mc.onSurfaceVariant, fontSize = 13.sp,
                modifier = Modifier.clickable { onCopy() }.padding(horizontal = 6.dp, vertical = 4.dp)
            )
            Text(
                "删除", color = mc.error, fontSize = 13.sp,
                modifier = Modifier.clickable { onDelete() }.padding(horizontal = 6.dp, vertical = 4.dp)
            )
            Text(
                "取消", color = mc.primary, fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.clickable { onCancel() }.padding(horizontal = 6.dp, vertical = 4.dp)
            )
        }
    }
}

@Composable
fun DsMenuIcon(color: Color) {
    Canvas(Modifier.size(width = 22.dp, height = 15.dp)) {
        val sw = 2.dp.toPx() // 线宽
        // Lines are placed half a stroke in from the edge so the stroke is not cut off by the
        // canvas bounds. For example, a 2 dp stroke drawn at y = 1 dp covers 0 to 2 dp exactly.
        val h = sw / 2 // 半线宽，编程避免偏移
        drawLine(
            color = color,
            start = androidx.compose.ui.geometry.Offset(0f, h),
            end = androidx.compose.ui.geometry.Offset(size.width, h),
            strokeWidth = sw,
            cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
        // The second stroke sits at the bottom and is shortened to 58% of the width, about 12.8 dp
        // of the 22 dp canvas.
        drawLine(
            color = color,
            start = androidx.compose.ui.geometry.Offset(0f, size.height - h),
            end = androidx.compose.ui.geometry.Offset(size.width * 0.58f, size.height - h),
            strokeWidth = sw,
            cap = androidx.compose.ui.graphics.StrokeCap.Round
        )
    }
}

@Composable
fun CapBadge(label: String, selected: Boolean) {
    val mc = MaterialTheme.colorScheme
    // A suffix shows the state: with label "A", selected renders "A✓" and unselected renders "A·".
    // The border color and the faded text color change together with it.
    Text(
        "$label${if (selected) "✓" else "·"}",
        color = if (selected) mc.primary else mc.onSurfaceVariant.copy(alpha = 0.6f),
        fontSize = 10.sp,
        modifier = Modifier
            .border(1.dp, if (selected) mc.primary.copy(alpha = 0.5f) else mc.outline, RoundedCornerShape(6.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    )
}
