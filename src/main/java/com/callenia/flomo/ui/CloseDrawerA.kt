/*
 * Private suspending helper that closes the given DrawerMotion by delegating to its close call.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.components.DrawerMotion

private suspend fun closeDrawerA(drawerMotion: DrawerMotion) {
    drawerMotion.close()
}
