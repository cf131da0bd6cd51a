/*
 * Jumps the chat list to its first item and clears the flag recording that the user scrolled up.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

class ScrollToTopAction(
    private val listState: LazyListState,
    private val userScrolledUp: MutableState<Boolean>
) {
    suspend fun invoke() {
        // The flag is cleared before the suspending scroll, so it is already false even if the
        // scroll is cancelled.
        userScrolledUp.value = false
        listState.scrollToItem(0)
    }
}
