package com.elteren.grokdesk.remote

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the last pairing link across restarts, so the app reconnects on launch.
 */
class PairingStore(context: Context) {
    private val preferences = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString(KEY_LINK, null)?.takeIf(String::isNotBlank)

    fun save(link: String) = preferences.edit { putString(KEY_LINK, link) }

    fun clear() = preferences.edit { remove(KEY_LINK) }

    private companion object {
        const val KEY_LINK = "pairing_link"
    }
}
