/*
 * Bundles a memo id with a label and snippet as one value.
 */
package com.callenia.flomo.ui.components

data class KbHitLine(val memoId: Int, val label: String, val snippet: String)
