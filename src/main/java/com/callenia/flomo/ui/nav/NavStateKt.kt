/*
 * Turns navigation events into new NavState values as a pure function. Each branch copies the
 * state and changes only the fields it names, so the rest carry over unchanged; the overlay, for
 * instance, survives page changes. Back asks backTarget where to go.
 */
@file:JvmName("NavStateKt")

package com.callenia.flomo.ui.nav

/** Applies a navigation [event] to [state]. */
fun reduce(state: NavState, event: NavEvent): NavState = when (event) {
    is NavEvent.OpenContact -> state.copy(
        page = Page.Contacts,
        pendingTag = null,
        pendingContactId = event.contactId,
    )
    is NavEvent.OpenGroupInfo -> state.copy(
        page = Page.GroupInfo,
        pendingTag = null,
        pendingGroupId = event.groupId,
    )
    // Filters survive only when the target page is Home.
    is NavEvent.OpenPage -> state.copy(
        page = event.page,
        detail = null,
        pendingTag = if (event.page == Page.Home) state.pendingTag else null,
        pendingDate = if (event.page == Page.Home) state.pendingDate else null,
    )
    // Unlike OpenPage(Home), this also drops the tag and date filters.
    NavEvent.ResetHome -> state.copy(
        page = Page.Home,
        detail = null,
        pendingTag = null,
        pendingDate = null,
    )
    is NavEvent.OpenDetail -> state.copy(page = Page.Detail, detail = event.memo)
    is NavEvent.ReplaceDetail -> state.copy(detail = event.memo)
    is NavEvent.OpenTag -> state.copy(page = Page.Home, pendingTag = event.tag)
    is NavEvent.OpenDate -> state.copy(
        page = Page.Home,
        detail = null,
        pendingTag = null,
        pendingDate = event.date,
    )
    is NavEvent.ShowCapture -> state.copy(overlay = event.sheet)
    // An open overlay is dismissed first; otherwise the page is popped.
    NavEvent.Back -> if (state.overlay != null) {
        // Only the overlay closes, while page, detail and filters stay.
        state.copy(overlay = null)
    } else if (state.backTarget() == Page.Home) {
        // Returning to Home keeps the pending tag and date, so Back from Detail still leaves a
        // filter that was set before.
        state.copy(page = Page.Home, detail = null)
    } else {
        // Any other target, such as Settings from Trash, clears both filters.
        state.copy(
            page = state.backTarget(),
            detail = null,
            pendingTag = null,
            pendingDate = null,
        )
    }
    NavEvent.DismissCapture -> state.copy(overlay = null)
    NavEvent.DeleteDetail -> state.copy(page = Page.Home, detail = null)
}

/** Where `Back` returns, by page. */
fun NavState.backTarget(): Page = when (page) {
    // Settings sub-pages pop to Settings, and every other page pops to Home.
    Page.Trash, Page.Providers, Page.Account, Page.CloudSync, Page.WebDav -> Page.Settings
    Page.BotProfile -> Page.Home
    Page.Contacts -> Page.Home
    else -> Page.Home
}
