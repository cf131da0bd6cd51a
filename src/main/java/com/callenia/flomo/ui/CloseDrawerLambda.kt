/*
 * Wraps a DrawerMotion so that closing the drawer can be passed around as a suspend callable.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.components.DrawerMotion

internal class CloseDrawerLambda(
    private val drawerMotion: DrawerMotion,
) {
    suspend operator fun invoke() {
        drawerMotion.close()
    }
}
