/*
 * Wraps a DrawerMotion so that opening the drawer can be passed around as a suspend callable.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.components.DrawerMotion

internal class OpenDrawerLambda(
    private val drawerMotion: DrawerMotion,
) {
    suspend operator fun invoke() {
        drawerMotion.open()
    }
}
