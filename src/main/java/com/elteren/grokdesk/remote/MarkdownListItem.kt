/*
 * Holds a list entry's text, its nesting depth defaulting to zero, and a nullable checked flag.
 */
package com.elteren.grokdesk.remote

data class MarkdownListItem(
    val text: String,
    val depth: Int = 0,
    val checked: Boolean? = null,
)
