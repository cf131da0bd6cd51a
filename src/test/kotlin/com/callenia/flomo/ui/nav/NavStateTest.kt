/*
 * The navigation reducer's rules: filters survive only into Home, Back closes an overlay first,
 * settings sub-pages pop to Settings and clear filters, the rest pop to Home keeping them.
 */
package com.callenia.flomo.ui.nav

import com.callenia.flomo.data.Memo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NavStateTest {
    private val memo = Memo(id = 1, title = "t", tags = emptyList(), timeText = "now")

    @Test fun reduceAndBack() {
        val start = NavState.initial(review = false, capture = false)
        assertEquals(Page.Home, start.page)
        assertEquals(Page.Review, NavState.initial(review = true, capture = false).page)

        // A tag filter is kept when opening Home, dropped when opening another page.
        val tagged = reduce(start, NavEvent.OpenTag("work"))
        assertEquals("work", reduce(tagged, NavEvent.OpenPage(Page.Home)).pendingTag)
        assertNull(reduce(tagged, NavEvent.OpenPage(Page.Trash)).pendingTag)

        // Back from Detail returns Home and keeps the filter; an overlay closes first.
        val detail = reduce(tagged, NavEvent.OpenDetail(memo))
        val withSheet = reduce(detail, NavEvent.ShowCapture(CaptureSheet()))
        val closed = reduce(withSheet, NavEvent.Back)
        assertNull(closed.overlay)
        assertEquals(Page.Detail, closed.page)
        val home = reduce(closed, NavEvent.Back)
        assertEquals(Page.Home, home.page)
        assertNull(home.detail)
        assertEquals("work", home.pendingTag)

        // Settings sub-pages pop to Settings; others to Home.
        for (p in listOf(Page.Trash, Page.Providers, Page.Account, Page.CloudSync, Page.WebDav)) {
            assertEquals(Page.Settings, NavState(page = p).backTarget())
        }
        assertEquals(Page.Home, NavState(page = Page.Settings).backTarget())
        val trash = NavState(page = Page.Trash, pendingDate = "2026-01-01")
        assertNull(reduce(trash, NavEvent.Back).pendingDate)

        // ResetHome drops filters; DeleteDetail leaves Detail; contacts/group carry their ids.
        assertNull(reduce(tagged, NavEvent.ResetHome).pendingTag)
        assertEquals(Page.Home, reduce(detail, NavEvent.DeleteDetail).page)
        assertEquals("c1", reduce(start, NavEvent.OpenContact("c1")).pendingContactId)
        assertEquals(Page.GroupInfo, reduce(start, NavEvent.OpenGroupInfo("g")).page)
    }
}
