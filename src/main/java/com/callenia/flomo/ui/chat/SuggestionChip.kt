/*
 * The label and the click of one suggestion chip (ChatItemContent): the label is the suggestion,
 * the click puts it into the input.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SuggestionContent(s: String) {
    Text(s, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface)
}

class SuggestionOnClick(
    private val s: String,
    private val inputText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        inputText.value = s
    }
}
