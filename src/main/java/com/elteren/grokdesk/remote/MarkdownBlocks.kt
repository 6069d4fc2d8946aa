/*
 * Turns a markdown string into a flat list of MarkdownBlock values in one top-to-bottom pass over
 * its lines. Each line is tested against fenced code, blank, table, heading, divider, list item
 * and quote, in that order, and otherwise becomes paragraph text, so earlier checks win. Pending
 * paragraph lines and list items wait in local buffers and are flushed into the result when
 * another block starts, a blank line appears or input ends.
 */
package com.elteren.grokdesk.remote

internal object MarkdownBlocks {
    /**
     * Seven or more hashes fail to match, so such a line falls through to later checks.
     */
    private val heading = Regex("^(#{1,6})\\s+(.+)$")
    /**
     * Matched against the untrimmed line so group 1 keeps the leading whitespace used for depth.
     */
    private val unorderedItem = Regex("^(\\s*)(?:[-*+])\\s+(.+)$")
    private val orderedItem = Regex("^(\\s*)(\\d{1,3})[.)]\\s+(.+)$")
    private val checklist = Regex("^\\[([ xX])\\]\\s+(.+)$")

    fun parse(markdown: String): List<MarkdownBlock> {
        if (markdown.isBlank()) return emptyList()
        // Normalising CRLF and lone CR first lets lines() split every input the same way.
        val lines = markdown.replace("\r\n", "\n").replace('\r', '\n').lines()
        val blocks = mutableListOf<MarkdownBlock>()
        val paragraph = mutableListOf<String>()
        val items = mutableListOf<MarkdownListItem>()
        var ordered = false

        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                blocks += MarkdownBlock.Paragraph(paragraph.joinToString("\n").trim())
                paragraph.clear()
            }
        }

        fun flushList() {
            if (items.isNotEmpty()) {
                blocks += MarkdownBlock.ListBlock(ordered, items.toList())
                items.clear()
            }
        }

        var inCode = false
        var codeLanguage: String? = null
        val code = mutableListOf<String>()

        fun flushCode() {
            // Emits a block even for an empty fence; trimEnd drops trailing blank lines but keeps
            // leading indentation.
            blocks += MarkdownBlock.Code(codeLanguage, code.joinToString("\n").trimEnd())
            code.clear()
            codeLanguage = null
        }

        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            val trimmed = line.trim()
            // Inside a fence lines are kept raw, without any markdown check, until a line whose
            // trimmed form starts with ```.
            if (inCode) {
                if (trimmed.startsWith("```")) {
                    flushCode()
                    inCode = false
                } else {
                    code += line
                }
                index++
                continue
            }

            if (trimmed.startsWith("```")) {
                flushParagraph()
                flushList()
                inCode = true
                // "```kotlin" gives "kotlin"; a bare "```" gives null.
                codeLanguage = trimmed.removePrefix("```").trim().takeIf { it.isNotBlank() }
                index++
                continue
            }

            if (trimmed.isEmpty()) {
                flushParagraph()
                flushList()
                index++
                continue
            }

            // A table needs a header row directly followed by a separator row with the same column count.
            val headers = tableCells(line)
            // Example: "a | b" followed by "---|:---:" opens a two-column table.
            if (headers != null && headers.size >= 2 && index + 1 < lines.size && isTableSeparator(lines[index + 1], headers.size)) {
                flushParagraph()
                flushList()
                val rows = mutableListOf<List<String>>()
                index += 2
                while (index < lines.size) {
                    // A row with no pipe or a different cell count ends the table without
                    // advancing index, so the outer loop reprocesses that line.
                    val row = tableCells(lines[index]) ?: break
                    if (row.size != headers.size) break
                    rows += row
                    index++
                }
                blocks += MarkdownBlock.Table(headers, rows)
                continue
            }

            val headingMatch = heading.matchEntire(trimmed)
            if (headingMatch != null) {
                flushParagraph()
                flushList()
                blocks += MarkdownBlock.Heading(headingMatch.groupValues[1].length, headingMatch.groupValues[2].trim())
                index++
                continue
            }

            // Checked before list items, so "- - -" or "* * *" becomes a divider rather than a
            // bullet.
            if (isDivider(trimmed)) {
                flushParagraph()
                flushList()
                blocks += MarkdownBlock.Divider
                index++
                continue
            }

            val unorderedMatch = unorderedItem.matchEntire(line)
            if (unorderedMatch != null) {
                flushParagraph()
                // Only a switch between ordered and unordered starts a new ListBlock; items of any
                // depth otherwise join the current one.
                if (items.isNotEmpty() && ordered) flushList()
                ordered = false
                val itemText = unorderedMatch.groupValues[2].trim()
                val check = checklist.matchEntire(itemText)
                // Without a checkbox the full item text is kept and checked stays null.
                val text = check?.groupValues?.get(2)?.trim() ?: itemText
                items += MarkdownListItem(
                    text = text,
                    depth = indentationDepth(unorderedMatch.groupValues[1]),
                    checked = check?.let { it.groupValues[1] != " " },
                )
                index++
                continue
            }

            val orderedMatch = orderedItem.matchEntire(line)
            if (orderedMatch != null) {
                flushParagraph()
                if (items.isNotEmpty() && !ordered) flushList()
                ordered = true
                items += MarkdownListItem(
                    text = orderedMatch.groupValues[3].trim(),
                    depth = indentationDepth(orderedMatch.groupValues[1]),
                )
                index++
                continue
            }

            if (trimmed.startsWith(">")) {
                flushParagraph()
                flushList()
                // Each quote line is its own block and only one ">" is removed, so "> > x" yields
                // "> x".
                blocks += MarkdownBlock.Quote(trimmed.removePrefix(">").trim())
                index++
                continue
            }

            // A plain text line ends any open list; consecutive plain lines join into one
            // paragraph with newlines.
            flushList()
            paragraph += line.trimEnd()
            index++
        }

        // An unclosed fence at the end of input still yields its code block.
        if (inCode) flushCode()
        flushParagraph()
        flushList()
        return blocks
    }

    // Two columns per level, a tab counting as four columns, capped at six levels.
    private fun indentationDepth(prefix: String): Int = (prefix.sumOf { if (it == '\t') 4 else 1 } / 2).coerceAtMost(6)

    private fun tableCells(line: String): List<String>? {
        val trimmed = line.trim()
        if (!trimmed.contains('|')) return null
        // Strips every leading and trailing pipe but keeps empty inner cells: "|a||b|" gives ["a",
        // "", "b"], while "a|" gives one cell and so null.
        val cells = trimmed.trim('|').split('|').map { it.trim() }
        return cells.takeIf { it.size >= 2 }
    }

    private fun isTableSeparator(line: String, columnCount: Int): Boolean {
        val cells = tableCells(line) ?: return false
        return cells.size == columnCount && cells.all { cell ->
            val value = cell.trim(':', ' ')
            value.length >= 3 && value.all { it == '-' }
        }
    }

    private fun isDivider(line: String): Boolean {
        // Spaces are removed first, so "* * *" compacts to "***"; a mix such as "-*-" fails the
        // same-marker test.
        val compact = line.replace(" ", "")
        if (compact.length < 3) return false
        val marker = compact.first()
        return marker in setOf('-', '*', '_') && compact.all { it == marker }
    }
}
