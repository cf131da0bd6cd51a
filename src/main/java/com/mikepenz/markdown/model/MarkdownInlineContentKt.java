/*
 * Builds the inline-content holder used for Markdown rendering in Compose, returning a new
 * DefaultMarkdownInlineContent around the given map on every call.
 */
package com.mikepenz.markdown.model;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.Map;

import kotlin.collections.MapsKt__MapsKt;

public abstract class MarkdownInlineContentKt {
    public static final MarkdownInlineContent markdownInlineContent(Map content, Composer composer, int changed, int defaults) {
        // Bit 0 of defaults means the caller left out content, so an empty map is used instead.
        if ((defaults & 1) != 0) {
            content = MapsKt__MapsKt.emptyMap();
        }
        // The trace start and end calls run only while Compose tracing is active.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(285421387, changed, -1, "com.mikepenz.markdown.model.markdownInlineContent (MarkdownInlineContent.kt:33)");
        }
        DefaultMarkdownInlineContent defaultMarkdownInlineContent = new DefaultMarkdownInlineContent(content);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        return defaultMarkdownInlineContent;
    }
}
