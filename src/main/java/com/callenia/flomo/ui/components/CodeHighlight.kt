/*
 * Turns source text into a colour-styled AnnotatedString by collecting regex matches in four
 * passes (comments, strings, identifiers, numbers) into one list and then applying each as a span.
 * Each pass after the first skips a match lying wholly inside one already collected, so earlier
 * passes win: a keyword inside a string or comment keeps the string or comment colour.
 * cachedHighlight memoizes results per language and text in a shared, lock-guarded LRU map.
 */
package com.callenia.flomo.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import java.util.Locale

/**
 * Shared syntax-highlighter. Rules are kept simple and dependency-free;
 * they cover the common cases (comments / strings / numbers / keywords / function calls) across
 * Kotlin / Java / JS / TS / Python / Shell / C-family / Rust / Go / SQL.
 */

private val C_KEYWORD  = Color(0xFFC678DD)
private val C_STRING   = Color(0xFF98C379)
private val C_COMMENT  = Color(0xFF5C6370)
private val C_NUMBER   = Color(0xFFD19A66)
private val C_FUNCTION = Color(0xFF61AFEF)
private val C_TYPE     = Color(0xFFE5C07B)
private val C_DEFAULT  = Color(0xFFABB2BF)

/**
 * A single merged set for every language; repeated words collapse. Lookup tries the word as
 * written and lowercased, so "Fun" matches "fun", but lowercase "select" matches nothing because
 * the SQL entries are uppercase.
 */
private val KEYWORDS = setOf(
    // Kotlin / Java
    "fun", "val", "var", "class", "object", "interface", "data", "sealed", "enum",
    "companion", "override", "private", "public", "internal", "protected", "import", "package",
    "return", "if", "else", "when", "for", "while", "do", "break", "continue", "is", "as", "in",
    "out", "suspend", "inline", "reified", "operator", "infix", "abstract", "open", "final", "const",
    "lateinit", "by", "get", "set", "init", "this", "super", "null", "true", "false", "try", "catch",
    "finally", "throw", "throws", "extends", "implements", "static", "void", "new", "instanceof",
    "switch", "case", "default", "assert", "yield",
    // Python
    "def", "lambda", "elif", "not", "and", "or", "None", "True", "False", "pass", "global",
    "nonlocal", "with", "as", "async", "await", "self", "cls",
    // JS / TS
    "function", "let", "const", "var", "export", "default", "from", "of", "typeof", "undefined",
    "async", "await", "class", "extends", "super", "this",
    // Go
    "func", "go", "chan", "defer", "select", "range", "type", "struct", "map", "interface",
    // Rust
    "fn", "let", "mut", "impl", "trait", "struct", "enum", "match", "pub", "use", "mod", "crate",
    "self", "Self", "where", "unsafe", "dyn", "ref", "move",
    // C / C++
    "int", "float", "double", "char", "bool", "long", "short", "unsigned", "signed", "sizeof",
    "typedef", "define", "include", "pragma", "ifdef", "ifndef", "endif",
    // Shell
    "echo", "if", "then", "fi", "elif", "else", "for", "do", "done", "while", "case", "esac",
    "function", "local", "return", "export", "source",
    // SQL
    "SELECT", "FROM", "WHERE", "INSERT", "INTO", "VALUES", "UPDATE", "SET", "DELETE", "CREATE",
    "TABLE", "DROP", "ALTER", "JOIN", "LEFT", "RIGHT", "INNER", "OUTER", "GROUP", "ORDER", "BY",
    "HAVING", "LIMIT", "OFFSET", "AS", "ON", "AND", "OR", "NOT", "NULL"
)

private val TYPE_REGEX = Regex("""\b[A-Z][A-Za-z0-9_]*\b""")

/** Builds a simple keyword-highlighted AnnotatedString. Not industrial-grade but fast & readable. */
fun highlightCode(code: String, lang: String): AnnotatedString = buildAnnotatedString {
    // The whole text is appended first so every pass can style it purely by character offsets.
    append(code)
    // end is exclusive, matching addStyle; each regex's inclusive range.last gets +1.
    data class Match(val start: Int, val end: Int, val style: SpanStyle)
    val matches = mutableListOf<Match>()

    // 1) Comments (single-line `//`, `#`, and block `/* */`)
    val commentRegex = if (lang.startsWith("sh") || lang == "bash" || lang == "zsh" || lang == "shell") {
        Regex("""#[^\n]*""")
    } else {
        // Outside shell, # still counts (Python, C preprocessor), so a line like #include is
        // coloured as a comment.
        Regex("""(\"\"\"[\s\S]*?\"\"\"|\"[^\"\n]*\"|'[^'\n]*'|`[^`\n]*`)|//[^\n]*|/\*[\s\S]*?\*/|#[^\n]*""")
    }
    for (m in commentRegex.findAll(code)) {
        if (m.groups.size > 1 && m.groups[1] != null) continue
        matches += Match(m.range.first, m.range.last + 1, SpanStyle(color = C_COMMENT, fontStyle = FontStyle.Italic))
    }
    // 2) Strings (double / single / triple / backtick). Skip matches that start inside an
    // earlier match — earlier subsumes.
    val strRegex = Regex("""\"\"\"[\s\S]*?\"\"\"|\"[^\"\n]*\"|'[^'\n]*'|`[^`\n]*`""")
    strLoop@ for (m in strRegex.findAll(code)) {
        for (prev in matches) {
            // Containment test: in `// "x"` the string at 3..5 sits inside the comment at 0..6 and
            // is skipped; a match that only partly overlaps an earlier one is still added.
            if (prev.start <= m.range.first && prev.end >= m.range.last) continue@strLoop
        }
        matches += Match(m.range.first, m.range.last + 1, SpanStyle(color = C_STRING))
    }
    // 3) Keywords (word-boundary scan with O(1) set lookup)
    val identRegex = Regex("""\b[A-Za-z_][A-Za-z0-9_]*\b""")
    kwLoop@ for (m in identRegex.findAll(code)) {
        for (prev in matches) {
            if (prev.start <= m.range.first && prev.end >= m.range.last) continue@kwLoop
        }
        val word = m.value
        if (word in KEYWORDS || word.lowercase(Locale.ROOT) in KEYWORDS) {
            matches += Match(m.range.first, m.range.last + 1, SpanStyle(color = C_KEYWORD, fontWeight = FontWeight.Medium))
        } else if (m.range.last + 1 < code.length && code[m.range.last + 1] == '(') {
            matches += Match(m.range.first, m.range.last + 1, SpanStyle(color = C_FUNCTION))
        } else if (word[0].isUpperCase() && word.length > 1) {
            matches += Match(m.range.first, m.range.last + 1, SpanStyle(color = C_TYPE))
        }
    }
    // 4) Numbers (int / float / hex / double literals)
    numLoop@ for (m in Regex("""\b\d[\d._]*[fFlLdD]?\b|\b0x[0-9A-Fa-f]+\b""").findAll(code)) {
        for (prev in matches) {
            if (prev.start <= m.range.first && prev.end >= m.range.last) continue@numLoop
        }
        matches += Match(m.range.first, m.range.last + 1, SpanStyle(color = C_NUMBER))
    }

    // Apply styles in start-order
    matches.sortBy { it.start }
    for (m in matches) addStyle(m.style, m.start, m.end)
}

/**
 * LRU Key 化的 highlight 缓存 —— 同一个 code block 可能在多次
 * recomposition 中被重复 highlight，缓存命中可省去重复计算。
 *
 * Key = `${lang}|${code}`。LRU cap 64。
 */
private val hlLru = object : LinkedHashMap<String, AnnotatedString>(48, 0.75f, true) {
    // Built with access order on, so the eldest entry is the least recently read or written; after
    // an insert pushes the size to 65 it is evicted, keeping at most 64.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, AnnotatedString>): Boolean =
        size > 64
}

/**
 * Returns the cached result for this language and text, or highlights once and stores it.
 */
fun cachedHighlight(code: String, lang: String): AnnotatedString {
    val key = "$lang|$code"
    // Even reads lock, because a get on an access-ordered map reorders entries.
    synchronized(hlLru) { hlLru[key] }?.let { return it }
    // Miss — 计算一次后回写。
    val annotated = highlightCode(code, lang)
    synchronized(hlLru) { hlLru[key] = annotated }
    return annotated
}
