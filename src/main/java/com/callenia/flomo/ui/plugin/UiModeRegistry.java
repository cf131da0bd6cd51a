/*
 * Keeps a fixed, ordered list of the three UI mode plugins and picks the one whose mode matches
 * the stored preference, so the rest of the UI can work against UiModePlugin alone.
 */
package com.callenia.flomo.ui.plugin;

import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt__CollectionsKt;

public final class UiModeRegistry {
    public static final UiModeRegistry INSTANCE = new UiModeRegistry();
    public static final List plugins = CollectionsKt__CollectionsKt.listOf(new UiModePlugin[]{NoteModePlugin.INSTANCE, ChatModePlugin.INSTANCE, WechatModePlugin.INSTANCE});

    // Returns the plugin for the selected mode, falling back to the note mode.
    public final UiModePlugin current() {
        Object next;
        Iterator it = plugins.iterator();
        while (true) {
            if (it.hasNext()) {
                next = it.next();
                // Reads UiModePrefs again on every step and compares by reference; the first match
                // in list order wins.
                if (((UiModePlugin) next).getMode() == UiModePrefs.INSTANCE.getMode()) {
                    break;
                }
            } else {
                next = null;
                break;
            }
        }
        UiModePlugin plugin = (UiModePlugin) next;
        return plugin == null ? NoteModePlugin.INSTANCE : plugin;
    }
}
