/*
 * Holds one process-wide map that keeps insertion order and is shared by reference, so any
 * caller's changes are visible to every reader.
 */
package com.callenia.flomo.ui.components;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ToolUiState {
    public static final ToolUiState INSTANCE = new ToolUiState();
    public static final Map resultOpen = new LinkedHashMap();

    public final Map getResultOpen() {
        return resultOpen;
    }
}
