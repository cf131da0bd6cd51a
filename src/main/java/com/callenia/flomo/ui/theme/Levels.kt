/*
 * The corner-radius and density levels the appearance settings offer. Each has a Chinese label
 * for its chip and byName, which turns a stored enum name back into a level (unknown → default).
 * RadiusLevel.toShapes scales the Material shape ladder that FlomoTheme hands to MaterialTheme.
 */
package com.callenia.flomo.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

enum class RadiusLevel(val label: String, val scale: Float) {
    SHARP("直角", 0.5f),
    STANDARD("标准", 1f),
    ROUND("圆润", 1.5f);

    companion object {
        fun byName(name: String?): RadiusLevel = entries.find { it.name == name } ?: STANDARD
    }
}

/** STANDARD gives FlomoShapes (4/8/12/16/24 dp); other levels scale every corner. */
fun RadiusLevel.toShapes(): Shapes = if (this == RadiusLevel.STANDARD) FlomoShapes else Shapes(
    extraSmall = RoundedCornerShape((4 * scale).dp),
    small = RoundedCornerShape((8 * scale).dp),
    medium = RoundedCornerShape((12 * scale).dp),
    large = RoundedCornerShape((16 * scale).dp),
    extraLarge = RoundedCornerShape((24 * scale).dp)
)

enum class DensityLevel(val label: String) {
    COMPACT("紧凑"),
    COMFORTABLE("舒适"),
    SPACIOUS("宽松");

    companion object {
        fun byName(name: String?): DensityLevel = entries.find { it.name == name } ?: COMFORTABLE
    }
}
