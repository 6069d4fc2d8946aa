/*
 * Holds one process-wide foreground flag, marked volatile so a write on one thread is seen on
 * others.
 */
package com.elteren.grokdesk.remote

internal object ModeloadAppVisibility {
    @Volatile
    var isForeground: Boolean = false
}
