/*
 * Lists every navigation request the UI can send. Each case is handled by reduce, which turns it
 * into a new NavState. Because reduce's when is exhaustive over this sealed interface, a new case
 * won't compile until it gets a branch there.
 */
package com.callenia.flomo.ui.nav

import com.callenia.flomo.data.Memo

sealed interface NavEvent {
    data class OpenPage(val page: Page) : NavEvent
    data class OpenDetail(val memo: Memo) : NavEvent
    /** Swap the detail memo in place without changing the page or
     *  clearing filters. */
    data class ReplaceDetail(val memo: Memo) : NavEvent
    /**
     * Lands on Home with this tag as the pending filter. Any detail memo is left in place.
     */
    data class OpenTag(val tag: String) : NavEvent
    data class OpenDate(val date: String) : NavEvent
    /** Open the Contacts page on a contact. */
    data class OpenContact(val contactId: String?) : NavEvent
    /** Open a group's info page. */
    data class OpenGroupInfo(val groupId: String) : NavEvent
    /** Reset to Home, clearing the detail page and any pending tag / date
     *  filter. */
    data object ResetHome : NavEvent
    data class ShowCapture(val sheet: CaptureSheet) : NavEvent
    /**
     * Closes the overlay if one is open, otherwise pops to the page's backTarget.
     */
    data object Back : NavEvent
    data object DismissCapture : NavEvent
    /** A detail page's request to delete its open memo: return to Home and
     *  clear the detail. */
    data object DeleteDetail : NavEvent
}
