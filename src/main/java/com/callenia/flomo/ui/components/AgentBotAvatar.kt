/*
 * Draws an animated rounded-square bot face on a Canvas. The face has a vertical gradient
 * background and one of four face styles, picked by BotAvatarStyle. Three shared infinite
 * transitions drive the motion: a breathing scale, a -1..1 scan sweep and a glow alpha. A
 * LaunchedEffect keyed on state runs the random blink, but only while Idle. Each style reads these
 * animated values inside the draw block, and every size is a fraction of the canvas width w.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.delay
import kotlin.random.Random

/**
 * Blob 形象 v2：自研极简品牌化吉祥物。
 *
 * - **Goggle**（默认）：圆角矩形头显 + 居中双竖条镜片
 *   - Idle：镜片常开，随机眨眼
 *   - Thinking：镜片横向 scan（左右插值），模拟思考读取
 *   - Speaking：微弱脉动（整体放大 3%）
 * - **DotEyes**：双点眼 + 微笑弧（更可爱）
 * - **Crystal**：半透明晶体条（"AI 内核"内敛感）
 * - **Pixel**：8bit 像素风
 */

enum class BotAvatarStyle {
  Goggle, DotEyes, Crystal, Pixel;

  companion object {
    /** Stored style index → style; an index out of range gives the default Goggle. */
    fun of(index: Int): BotAvatarStyle = entries.getOrElse(index) { Goggle }
  }
}

/** What the bot is doing: Idle blinks, Thinking scans, Speaking pulses faster. */
enum class BotAvatarState { Idle, Thinking, Speaking }

/**
 * The whole avatar redraws whenever an animated value changes. The breathing scale is applied
 * through graphicsLayer, so the layout keeps the given size and the drawing can spill up to 4.5%
 * past it.
 */
@Composable
fun AgentBotAvatar(
  sizeDp: Dp,
  state: BotAvatarState = BotAvatarState.Idle,
  modifier: Modifier = Modifier,
  themeColor: Color? = null,
  style: BotAvatarStyle = BotAvatarStyle.Goggle,
) {
  val baseColor = themeColor ?: MaterialTheme.colorScheme.primary
  // Both gradient stops come from the same base colour with only HSV value reduced. A value of 0.8
  // becomes about 0.74 at the top and 0.50 at the bottom, so the hue stays the same.
  val topColor = baseColor.darken(factor = 0.92f)
  val bottomColor = baseColor.darken(factor = 0.62f)
  val visorColor = Color.Black.copy(alpha = 0.30f)
  val visorLensColor = Color.White.copy(alpha = 0.96f)

  val infinite = rememberInfiniteTransition(label = "botBreathe")

  // 呼吸脉动（共用，所有 style）：
  // - Speaking：3% 幅度 / 900ms 周期
  // - 其他：4.5% 幅度 / 2.6s 周期
  val pulseAmp = if (state == BotAvatarState.Speaking) 1.03f else 1.045f
  val breathe by infinite.animateFloat(
    initialValue = 1f,
    targetValue = pulseAmp,
    animationSpec = infiniteRepeatable(
      animation = tween(
        durationMillis = if (state == BotAvatarState.Speaking) 900 else 2600
      ),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "botScale",
  )

  // Goggle 镜片 scan（Thinking 时才启用）
  val scanT by rememberInfiniteTransition(label = "botScan").animateFloat(
    initialValue = -1f,
    targetValue = 1f,
    animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1100, easing = LinearEasing)),
    label = "scan",
  )
  // 光晕透明度脉动（Thinking 光晕边框用）
  val glowAnim by rememberInfiniteTransition(label = "botGlow").animateFloat(
    initialValue = 0.15f,
    targetValue = 0.55f,
    animationSpec = infiniteRepeatable(
      animation = tween(
        durationMillis = 900,
      ),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "glow",
  )

  // Idle 轻眨眼：随机 2.8～5.2s 间隔闭合 90ms 再睁开。non-idle 不触发。
  val blinkAnim = remember { Animatable(initialValue = 1f) }
  // Keying on state cancels the running blink loop whenever the state changes. Snapping to 1 in
  // non-Idle states makes sure a blink cut off mid-close never leaves the eyes half shut.
  LaunchedEffect(state) {
    if (state != BotAvatarState.Idle) {
      blinkAnim.snapTo(1f); return@LaunchedEffect
    }
    while (true) {
      // Each wait is drawn again every cycle, so blinks never fall into a fixed rhythm.
      val waitMs = Random.nextLong(2800, 5200)
      delay(waitMs)
      // Blink：open → close → open
      blinkAnim.animateTo(0.08f, tween(90))
      blinkAnim.animateTo(1f, tween(110))
    }
  }
  // 眨眼收窄因子：Idle 时 0-1，其他 1（睁满）
  val blinkFactor = if (state == BotAvatarState.Idle) blinkAnim.value else 1f

  Box(
    modifier = modifier
      .size(sizeDp)
      .graphicsLayer {
        scaleX = breathe
        scaleY = breathe
      },
    contentAlignment = Alignment.Center,
  ) {
    Canvas(modifier = Modifier.fillMaxSize()) {
      val w = this.size.width
      val radius = w * 0.24f

      // 背景圆角方块 + 渐变
      drawRoundRect(
        brush = Brush.verticalGradient(listOf(topColor, bottomColor)),
        cornerRadius = CornerRadius(radius, radius),
      )
      // 流动光晕边框（Thinking 时叠加一圈半透明白，象征 AI 思考流动）
      if (state == BotAvatarState.Thinking) {
        // The negative inset and the 1.06 size centre the glow ring on the tile. At w = 100 the
        // ring spans -3..103, and its alpha swings between 0.075 and 0.275.
        val glowInset = -w * 0.03f
        val glowSize = w * 1.06f
        drawRoundRect(
          color = Color.White.copy(alpha = 0.5f * glowAnim),
          topLeft = androidx.compose.ui.geometry.Offset(glowInset, glowInset),
          size = androidx.compose.ui.geometry.Size(glowSize, glowSize),
          cornerRadius = CornerRadius(radius * 1.12f, radius * 1.12f),
          style = androidx.compose.ui.graphics.drawscope.Stroke(width = w * 0.035f),
        )
      }

      when (style) {
        BotAvatarStyle.Goggle -> {
          // 头显 visor：水平暗长条 + 两颗白点镜片
          val visorTop = w * 0.34f
          // At w = 100 the visor is an 80 by 32 pill running from x 10 to 90 and y 34 to 66.
          val visorH = w * 0.32f
          val visorLeft = w * 0.1f
          drawRoundRect(
            color = visorColor,
            topLeft = androidx.compose.ui.geometry.Offset(visorLeft, visorTop),
            size = androidx.compose.ui.geometry.Size(w * 0.8f, visorH),
            cornerRadius = CornerRadius(visorH / 2f, visorH / 2f),
          )
          // 镜片：两个白色圆角竖条
          val lensW = w * 0.115f
          // Only the lens height follows the blink. At the 0.08 low point it is 1.48 instead of
          // 18.5.
          val lensH = w * 0.185f * blinkFactor
          // Recentring on lensH makes a blink close toward the visor's middle line instead of from
          // the top. For a closed lens at w = 100, lensY = 34 + (32 - 1.48) / 2 ≈ 49.26.
          val lensY = visorTop + (visorH - lensH) / 2f
          val lensOffset = w * 0.10f
          // While Thinking, both lenses slide together by up to ±13% of w. Because the scan does
          // not reverse, they jump back to the left after each 1100 ms sweep.
          val scanOffsetX = if (state == BotAvatarState.Thinking) scanT * w * 0.13f else 0f
          val cx = w / 2f + scanOffsetX
          listOf(-1f, 1f).forEach { side ->
            val lx = cx + side * lensOffset
            drawRoundRect(
              color = visorLensColor,
              topLeft = androidx.compose.ui.geometry.Offset(lx - lensW / 2f, lensY),
              size = androidx.compose.ui.geometry.Size(lensW, lensH),
              cornerRadius = CornerRadius(lensW / 2f, lensW / 2f),
            )
          }
        }
        BotAvatarStyle.DotEyes -> {
          // Three factors combine into the eye radius. At w = 100 an open Idle eye has radius 9,
          // and the blink floor of 0.35 stops it shrinking below 3.15. A Thinking eye has radius
          // 4.05.
          val eyeR = w * 0.09f * (if (state == BotAvatarState.Thinking) 0.45f else 1f) * blinkFactor.coerceIn(0.35f, 1f)
          val eyeY = w * (if (state == BotAvatarState.Thinking) 0.46f else 0.42f)
          listOf(-1f, 1f).forEach { side ->
            drawCircle(
              color = visorLensColor,
              radius = eyeR,
              center = androidx.compose.ui.geometry.Offset(w / 2f + side * w * 0.17f, eyeY),
            )
          }
          // The smile arc is drawn only in Idle. It spans 20° to 160°, which is the lower half of
          // its oval.
          if (state == BotAvatarState.Idle) {
            drawArc(
              color = visorLensColor.copy(alpha = 0.85f),
              startAngle = 20f,
              sweepAngle = 140f,
              useCenter = false,
              topLeft = androidx.compose.ui.geometry.Offset(w * 0.30f, w * 0.55f),
              size = androidx.compose.ui.geometry.Size(w * 0.40f, w * 0.26f),
              style = androidx.compose.ui.graphics.drawscope.Stroke(width = w * 0.045f, cap = androidx.compose.ui.graphics.StrokeCap.Round),
            )
          }
        }
        BotAvatarStyle.Crystal -> {
          // 半透明晶体条
          val barY = w * 0.42f
          val barH = w * 0.16f
          val barW = w * 0.72f
          val barX = w * 0.14f
          // The scan moves the spot by up to ±22% of w. At w = 100 its left edge ranges from 19 to
          // 63.
          val scanX = if (state == BotAvatarState.Thinking) scanT * w * 0.22f else 0f
          drawRoundRect(
            color = visorColor,
            topLeft = androidx.compose.ui.geometry.Offset(barX, barY),
            size = androidx.compose.ui.geometry.Size(barW, barH),
            cornerRadius = CornerRadius(barH / 2f, barH / 2f),
          )
          // 中央扫描点
          val spotW = w * 0.18f
          val spotH = barH * 0.56f * blinkFactor.coerceIn(0.3f, 1f)
          // The clamp keeps the spot's left edge between 17% of w and 83% of w minus spotW. This
          // keeps the spot inside the bar, which runs from 14 to 86 at w = 100.
          val spotX = ((w - spotW) / 2f + scanX).coerceIn(w * 0.17f, w * 0.83f - spotW)
          drawRoundRect(
            color = visorLensColor,
            topLeft = androidx.compose.ui.geometry.Offset(spotX, barY + barH * 0.22f),
            size = androidx.compose.ui.geometry.Size(spotW, spotH),
            cornerRadius = CornerRadius(spotW / 4f, spotW / 4f),
          )
        }
        BotAvatarStyle.Pixel -> {
          // 8bit 风格：方块像素眼 + 三段方块微笑
          val s = w * 0.14f
          val eyeY = w * (if (state == BotAvatarState.Thinking) 0.30f else 0.34f)
          // The 0.25 floor keeps a blinking pixel eye at least 3.5 px wide at w = 100. Only the
          // top edge stays fixed, so a blink shrinks the square toward its top.
          val blinkS = s * blinkFactor.coerceIn(0.25f, 1f)
          listOf(-1f, 1f).forEach { side ->
            val cx = w / 2f + side * w * 0.16f - blinkS / 2f
            drawRect(
              color = visorLensColor,
              topLeft = androidx.compose.ui.geometry.Offset(cx, eyeY),
              size = androidx.compose.ui.geometry.Size(blinkS, blinkS),
            )
          }
          // 微笑：3 段水平方块
          val smileY = w * 0.60f
          val px = w * 0.09f
          // At w = 100 the smile squares sit 12.6 apart, centred at 37.4, 50 and 62.6.
          listOf(-1, 0, 1).forEach { i ->
            if (state == BotAvatarState.Thinking && i == 0) return@forEach  // 思考时微笑收起
            drawRect(
              color = visorLensColor.copy(alpha = 0.90f),
              topLeft = androidx.compose.ui.geometry.Offset(w / 2f + i * px * 1.4f - px / 2f, smileY),
              size = androidx.compose.ui.geometry.Size(px, px),
            )
          }
        }
      }
    }
  }
}

/** Color 变暗扩展（简易 HSV 调整，仅给渐变色用） */
fun Color.darken(factor: Float): Color {
  // Only the HSV value channel is scaled. Hue and saturation pass through colorToHSV unchanged.
  val hsv = FloatArray(3)
  android.graphics.Color.colorToHSV(
    android.graphics.Color.argb(alpha, red, green, blue), hsv
  )
  hsv[2] = hsv[2] * factor
  // The three-argument HSVToColor builds the result with full alpha.
  return Color(android.graphics.Color.HSVToColor(hsv))
}
