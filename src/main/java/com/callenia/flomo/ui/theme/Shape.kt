/*
 * Defines the app's corner radii: a Material Shapes scale that grows from 4dp to 24dp, plus
 * separate bubble, button and sheet shapes, where the sheet rounds only its top corners.
 */
package com.callenia.flomo.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val FlomoShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(24.dp)
)

val BubbleShape = RoundedCornerShape(20.dp)
val ButtonShape = RoundedCornerShape(24.dp)
val SheetShape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
