/*
 * Private suspending helper that closes the passed DrawerMotion through its close call.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.components.DrawerMotion

private suspend fun closeDrawerB(drawerMotion: DrawerMotion) {
    drawerMotion.close()
}
