/*
 * Drives a drawer's open fraction through one Animatable. open and close both go through
 * animateTo, which clamps the target and picks either a spring or an instant snap, while snapTo
 * jumps at once with the same clamp. The dragging and dragTarget fields are Compose state that
 * gesture code reads and writes alongside anim.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 抽屉的运动单元。[progress] 为归一化进度（0 = 关闭，1 = 打开），目标值始终 coerceIn 到 [0,1]。
 *
 * 动效开关打开时使用强阻尼 spring；关闭时降级为瞬时落位。
 * 手势状态 [dragging] 与 [dragTarget] 由本组件持有。
 */
class DrawerMotion(private val motionEnabled: () -> Boolean) {
    /** 0 = 关闭态，1 = 打开态。 */
    val anim = Animatable(0f)

    /** 手势是否占着抽屉。 */
    var dragging by mutableStateOf(false)

    /** 手势中跟手/抓停落位。null = 非手势中。 */
    var dragTarget by mutableStateOf<Float?>(null)

    val progress: Float get() = anim.value

    suspend fun open() = animateTo(1f)
    suspend fun close() = animateTo(0f)

    suspend fun animateTo(target: Float) {
        val t = target.coerceIn(0f, 1f)
        // motionEnabled is asked on every call, so turning the setting on or off affects the next
        // animation without recreating this object.
        val spec = if (motionEnabled()) {
            spring<Float>(dampingRatio = 0.84f, stiffness = 420f, visibilityThreshold = 0.001f)
        } else {
            snap()
        }
        anim.animateTo(t, spec)
    }

    suspend fun snapTo(target: Float) { anim.snapTo(target.coerceIn(0f, 1f)) }

    /** 手势跟手：按抽屉宽度归一化的位移推进 [dragTarget]，由 DrawerDragBinder 落到进度上。 */
    fun dragBy(delta: Float) {
        dragging = true
        dragTarget = ((dragTarget ?: progress) + delta).coerceIn(0f, 1f)
    }

    /** 放手或取消：结束手势，按当前进度过半与否落到打开或关闭。 */
    suspend fun settle() {
        dragging = false
        dragTarget = null
        animateTo(if (progress > 0.5f) 1f else 0f)
    }
}
