/*
 * Adapts openPage into a (Page) -> Unit function bound to one NavSink. openPage sends the
 * OpenPage event for a page to the sink.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page

internal class NavOpenReference(private val sink: NavSink) : (Page) -> Unit {
    override fun invoke(page: Page) {
        openPage(sink, page)
    }
}

fun openPage(sink: NavSink, page: Page) {
    sink.on(NavEvent.OpenPage(page))
}
