/*
 * Keeps a DrawerMotion in sync with gestures and feedback. One effect snaps the motion to each
 * non-null drag target. The other watches progress and plays haptics on drag steps and when the
 * drawer finishes opening or closing.
 */
package com.callenia.flomo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * 将拖拽目标同步到抽屉动画状态。
 */
@Composable
internal fun DrawerDragBinder(motion: DrawerMotion) {
    LaunchedEffect(motion) {
        // A null target means no drag is active, so nothing is snapped.
        snapshotFlow { motion.dragTarget }.collect { target ->
            if (target != null) motion.snapTo(target)
        }
    }
}

/**
 * 拖拽档位轻跳与开闭完成震动。
 */
@Composable
internal fun DrawerHaptics(
    motion: DrawerMotion,
    enabled: () -> Boolean
) {
    val haptic = LocalHapticFeedback.current
    LaunchedEffect(motion) {
        // Starting from the current progress keeps the first emission from counting as a crossing.
        var previous = motion.progress
        snapshotFlow { motion.progress }.collect { progress ->
            if (enabled()) {
                // Progress is split into fifths. For example, 0.39 to 0.41 moves from bucket 1 to
                // bucket 2 and ticks once.
                if (motion.dragging && (progress * 5f).toInt() != (previous * 5f).toInt()) {
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }
                if (progress >= 0.97f && previous < 0.97f) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
                if (progress <= 0.03f && previous > 0.03f) {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            }
            // This is updated even while disabled, so re-enabling never fires for crossings it
            // missed.
            previous = progress
        }
    }
}
