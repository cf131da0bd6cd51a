/*
 * Private suspending helper that simply forwards to DrawerMotion close for the given drawer.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.components.DrawerMotion

private suspend fun closeDrawerC(drawerMotion: DrawerMotion) {
    drawerMotion.close()
}
