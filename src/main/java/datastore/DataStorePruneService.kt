/*
 * Deletes old sessions and users of one environment from the shared SQLite database in a single
 * transaction. Child rows (messages, user properties) are removed before their parents. The
 * current user and session ids are excluded from every query, so they survive whatever their age.
 */
package datastore

import androidx.core.database.sqlite.transaction
import java.util.Date

/** Drops old data of an environment; the active user and session always stay. */
class DataStorePruneService(private val database: HeapDatabase) {
    /**
     * Deletes the sessions (with their messages) started before [sessionCutoff] and the users (with
     * their properties) created before [userCutoff].
     */
    fun prune(envId: String, userId: String, sessionId: String, sessionCutoff: Date, userCutoff: Date) {
        // All four deletes run in one transaction, so a failure leaves none of them applied.
        database.writableDatabase.transaction {
            val oldSessions = "SELECT session_id FROM sessions WHERE env_id = ? AND start_time < ? AND session_id != ?"
            val sessionArgs = arrayOf<Any>(envId, sessionCutoff.time, sessionId)
            // Messages go first, while the subquery can still find their old sessions; deleting
            // sessions first would leave those messages behind. The spread arguments become envId,
            // envId, cutoff, sessionId, filling the four placeholders in order.
            execSQL("DELETE FROM messages WHERE env_id = ? AND session_id IN ($oldSessions)", arrayOf(envId, *sessionArgs))
            execSQL("DELETE FROM sessions WHERE env_id = ? AND start_time < ? AND session_id != ?", sessionArgs)
            val oldUsers = "SELECT user_id FROM users WHERE env_id = ? AND creation_time < ? AND user_id != ?"
            val userArgs = arrayOf<Any>(envId, userCutoff.time, userId)
            // Same order as for sessions: properties first, while the old users can still be
            // found.
            execSQL("DELETE FROM user_properties WHERE env_id = ? AND user_id IN ($oldUsers)", arrayOf(envId, *userArgs))
            execSQL("DELETE FROM users WHERE env_id = ? AND creation_time < ? AND user_id != ?", userArgs)
        }
    }

    fun interface Provider {
        fun create(): DataStorePruneService
    }
}
