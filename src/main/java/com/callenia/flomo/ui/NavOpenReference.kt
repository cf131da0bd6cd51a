/*
 * Adapts openPage into a (Page) -> Unit function bound to one NavSink.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page

internal class NavOpenReference(private val sink: NavSink) : (Page) -> Unit {
    override fun invoke(page: Page) {
        openPage(sink, page)
    }
}
