/*
 * Renders a capsule-shaped status notification. The first overload picks a check or error outline
 * icon from `ok` and delegates to the second, which draws the rounded surface with that icon and
 * the text. The background color depends on `ok`, while the icon and text both use the surface
 * color so they stand out against it. Callers that want a custom icon can call the second overload
 * directly.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.ui.theme.getError
import com.callenia.flomo.ui.theme.getOnSurface
import com.callenia.flomo.ui.theme.getSurface

/**
 * flomo toast / 顶部通知（深色胶囊 + 状态图标）
 */
@Composable
fun FlomoToast(
    text: String,
    ok: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // Only the icon is derived here. Text, ok and modifier pass through unchanged, so the
    // background color is still chosen in the other overload.
    FlomoToast(
        text = text,
        ok = ok,
        icon = if (ok) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline,
        modifier = modifier,
    )
}

@Composable
fun FlomoToast(
    text: String,
    ok: Boolean,
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = if (ok) getOnSurface() else getError(),
        shadowElevation = 10.dp,
    ) {
        Row(
            modifier = Modifier.padding(start = 14.dp, top = 9.dp, end = 18.dp, bottom = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // There is no content description, so accessibility services read only the text and
            // not the status icon.
            Icon(icon, contentDescription = null, modifier = Modifier.size(15.dp), tint = getSurface())
            Spacer(Modifier.width(7.dp))
            Text(
                text = text,
                color = getSurface(),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
