package com.callenia.flomo.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Backup now button content */
internal val backupNowContent: @Composable RowScope.() -> Unit = {
    Text("立即备份", fontSize = 14.sp)
}
