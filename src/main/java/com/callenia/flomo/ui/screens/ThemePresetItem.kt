/*
 * Draws one theme preset in a lazy list as a 40dp color circle. Tapping it sets that preset as the
 * current theme through UiPrefs and shows a top tip naming it. Selection is found on each
 * composition by comparing UiPrefs.themeId with the preset id. A selected preset gets a thicker
 * border in the primary color and a centered white check icon.
 */
package com.callenia.flomo.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.theme.ThemePreset
import com.callenia.flomo.ui.theme.UiPrefs

@Composable
private fun ThemePresetItem(scope: LazyItemScope, index: Int, items: List<ThemePreset>, context: Context) {
    // The index must lie within items, otherwise this lookup throws IndexOutOfBoundsException.
    val preset = items[index]
        val selected = UiPrefs.themeId == preset.id
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Modifier order matters here: clip comes before background so the fill is round, and
            // clickable comes last so its touch feedback follows the clipped circle.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(preset.primaryHex))
                    .border(
                        width = if (selected) 3.dp else 1.dp,
                        color = if (selected) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.outline,
                        shape = CircleShape
                    )
                    .clickable {
                        UiPrefs.setTheme(context, preset.id)
                        TopTip.show("已切换：${preset.name}")
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // Only the selected preset shows the check icon; unselected circles show just
                // their colored fill.
                if (selected) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        "已选",
                        modifier = Modifier.align(Alignment.Center).size(16.dp),
                        tint = Color.White
                    )
                }
            }
        }
}
