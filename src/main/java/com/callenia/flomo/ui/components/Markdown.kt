/*
 * Renders a markdown string with GitHub-flavoured parsing through the mikepenz Markdown
 * composable. Every text style is derived from one fontSize, so headings, code, tables and body
 * text scale together. Body, list, quote and paragraph text share one base style built from
 * bodyMedium. Colors come from the current Material color scheme.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownPadding
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor

@Composable
fun MarkdownBody(
    body: String,
    modifier: Modifier = Modifier,
    fontSize: Int = 14,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Blank or whitespace-only input draws nothing at all, not even the vertical padding.
    if (body.isBlank()) return
    // A list preview passes maxLines: only that many source lines are rendered.
    val markdown = body.lines().let { if (it.size > maxLines) it.take(maxLines).joinToString("\n") else body }
    val scheme = MaterialTheme.colorScheme
    // The flavour is remembered, so recomposition reuses one descriptor instead of building a new
    // one each time.
    val flavour = remember { GFMFlavourDescriptor() }
    // Line height is 1.6 times the font size, so 14 gives 22.4sp.
    val base = MaterialTheme.typography.bodyMedium.copy(
        fontSize = fontSize.sp,
        lineHeight = (fontSize * 1.6).sp,
    )
    // With fontSize 14, h1 to h4 are 18, 16, 15 and 14sp. Code blocks are 12.6sp and inline code
    // is 11.9sp. Tables use 12sp text on 18sp lines.
    Markdown(
        content = markdown,
        modifier = modifier.padding(vertical = 3.dp),
        typography = markdownTypography(
            h1 = MaterialTheme.typography.titleLarge.copy(fontSize = (fontSize + 4).sp, fontWeight = FontWeight.Bold),
            h2 = MaterialTheme.typography.titleMedium.copy(fontSize = (fontSize + 2).sp, fontWeight = FontWeight.Bold),
            h3 = MaterialTheme.typography.titleSmall.copy(fontSize = (fontSize + 1).sp, fontWeight = FontWeight.SemiBold),
            h4 = MaterialTheme.typography.titleSmall.copy(fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold),
            text = base,
            code = TextStyle(fontFamily = CodeFonts.family(), fontSize = (fontSize * 0.9).sp),
            inlineCode = TextStyle(fontFamily = CodeFonts.family(), fontSize = (fontSize * 0.85).sp),
            quote = base.copy(color = scheme.onSurfaceVariant),
            bullet = base,
            ordered = base,
            paragraph = base,
            list = base,
            textLink = TextLinkStyles(
                style = base.copy(fontWeight = FontWeight.Medium).toSpanStyle().copy(color = scheme.primary),
            ),
            table = base.copy(fontSize = (fontSize - 2).sp, lineHeight = ((fontSize - 2) * 1.5).sp),
        ),
        colors = markdownColor(text = scheme.onSurface, codeBackground = scheme.surfaceVariant),
        padding = markdownPadding(
            list = 8.dp,
            listItemTop = 3.dp,
            listItemBottom = 3.dp,
            blockQuote = PaddingValues(horizontal = 20.dp),
        ),
        flavour = flavour,
    )
}
