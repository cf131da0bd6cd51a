/*
 * Content-type selector that puts every chat item into one shared type, null.
 */
package com.callenia.flomo.ui.screens

private val NoContentType: (ChatUiItem) -> Any? = { null }
