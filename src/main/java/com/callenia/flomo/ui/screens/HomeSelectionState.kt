/*
 * Holds a process-wide, Compose-observable select-mode flag; writing it recomposes whatever reads
 * it.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object HomeSelectionState {
    var selectMode by mutableStateOf(false)
}
