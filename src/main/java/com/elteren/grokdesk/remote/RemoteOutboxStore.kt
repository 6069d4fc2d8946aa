/*
 * Stores all pending commands as one JSON array string under one preferences key, and each save
 * replaces the whole array. load rebuilds the list in array order, and clear removes the key.
 */
package com.elteren.grokdesk.remote

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps unacknowledged commands across restarts, in their original order.
 */
class RemoteOutboxStore(context: Context) {
    private val preferences = context.getSharedPreferences("remote_outbox", Context.MODE_PRIVATE)

    /**
     * Text that fails to parse becomes null before objects() runs. An entry missing id, pairID or
     * payload makes getString throw out of load, while createdAt and attempts default to 0.
     */
    fun load(): List<PendingRemoteCommand> =
        runCatching { JSONArray(preferences.getString(KEY_COMMANDS, "[]")) }.getOrNull().objects().map { json ->
            PendingRemoteCommand(
                id = json.getString("id"),
                pairId = json.getString("pairID"),
                payload = json.getString("payload"),
                createdAt = json.optLong("createdAt"),
                attempts = json.optInt("attempts"),
            )
        }

    /**
     * Written synchronously, so the result tells whether the commands reached storage.
     */
    fun save(commands: Collection<PendingRemoteCommand>): Boolean {
        val array = JSONArray()
        commands.forEach { command ->
            array.put(
                JSONObject()
                    .put("id", command.id)
                    .put("pairID", command.pairId)
                    .put("payload", command.payload)
                    .put("createdAt", command.createdAt)
                    .put("attempts", command.attempts),
            )
        }
        // commit writes synchronously and returns whether the write succeeded, and that result is
        // returned from save.
        return preferences.edit().putString(KEY_COMMANDS, array.toString()).commit()
    }

    fun clear() {
        preferences.edit().remove(KEY_COMMANDS).commit()
    }

    private companion object {
        const val KEY_COMMANDS = "commands"
    }
}
