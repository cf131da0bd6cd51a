/*
 * A content-type function that returns null for every item.
 */
package com.callenia.flomo.ui.chat

object ConversationSearchNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(p0: Any?): Nothing? {
        return null
    }
}
