/*
 * Private one-line suspending helper that closes the given DrawerMotion via close.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.components.DrawerMotion

private suspend fun closeDrawerSink(drawerMotion: DrawerMotion) { drawerMotion.close() }
