/*
 * Holds the immutable navigation snapshot that reduce replaces on every event: the current page,
 * the memo shown on Detail, the pending filters or ids for the target page, and an optional
 * capture sheet drawn over the page.
 */
package com.callenia.flomo.ui.nav

import com.callenia.flomo.data.Memo

data class NavState(
    val page: Page,
    val detail: Memo? = null,
    val pendingTag: String? = null,
    val pendingDate: String? = null,
    /** A contact id set by [NavEvent.OpenContact]. */
    val pendingContactId: String? = null,
    /** A group id set by [NavEvent.OpenGroupInfo]. */
    val pendingGroupId: String? = null,
    val overlay: CaptureSheet? = null,
) {
    /**
     * Every other field starts as null.
     */
    companion object {
        /** Boot state: [review] lands on the review page, else Home.
         *  [capture] opens the capture sheet on top. */
        fun initial(review: Boolean, capture: Boolean) = NavState(
            page = if (review) Page.Review else Page.Home,
            overlay = if (capture) CaptureSheet() else null,
        )
    }
}
