/*
 * Writes recording data into HeapDatabase: users, identity changes, sessions, serialized messages
 * and user properties. Any change to a user's identity or properties sets its pending flag to 1.
 * DataStoreUploader reads that flag to choose the users to upload and clears it once the server
 * accepts them. Users and sessions are inserted with CONFLICT_IGNORE, so creating one twice keeps
 * the first row.
 */
package datastore

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import androidx.core.database.sqlite.transaction
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState
import io.heap.core.common.proto.TrackProtos
import java.util.Date

/** The writes the core makes as it records: users, identities, sessions, messages, user properties. */
class DataStoreSdk(private val database: HeapDatabase) {
    /**
     * identity may be null, which stores SQL NULL in the nullable identity column.
     */
    fun createUser(envId: String, userId: String, identity: String?, timestamp: Date) {
        val user = ContentValues().apply {
            put("env_id", envId)
            put("user_id", userId)
            put("identity", identity)
            put("creation_time", timestamp.time)
            put("pending", 1)
        }
        // With CONFLICT_IGNORE, an existing (env_id, user_id) row keeps its creation_time and
        // identity, and this call changes nothing.
        database.writableDatabase.insertWithOnConflict("users", null, user, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun setIdentity(envId: String, userId: String, identity: String) {
        val values = ContentValues().apply {
            put("identity", identity)
            put("pending", 1)
        }
        // Updates no row when the user does not exist.
        database.writableDatabase.update("users", values, "env_id = ? AND user_id = ?", arrayOf(envId, userId))
    }

    fun createSession(environment: EnvironmentState, userId: String, sessionId: String, timestamp: Date, sessionInfo: TrackProtos.SessionInfo) {
        val session = ContentValues().apply {
            put("env_id", environment.envId)
            put("user_id", userId)
            put("session_id", sessionId)
            put("start_time", timestamp.time)
        }
        // A repeated (env_id, user_id, session_id) keeps its first start_time, which
        // DataStorePruneService compares with its cutoff.
        database.writableDatabase.insertWithOnConflict("sessions", null, session, SQLiteDatabase.CONFLICT_IGNORE)
    }

    fun insertMessage(envId: String, userId: String, sessionId: String, timestamp: Date, message: TrackProtos.Message) {
        val row = ContentValues().apply {
            put("env_id", envId)
            put("user_id", userId)
            put("session_id", sessionId)
            put("time", timestamp.time)
            // Stored as protobuf bytes; DataStoreUploader.pendingMessages parses them back with
            // Message.parseFrom.
            put("payload", message.toByteArray())
        }
        // The id is AUTOINCREMENT, so ids rise in insertion order, the order pendingMessages
        // returns.
        database.writableDatabase.insert("messages", null, row)
    }

    fun setUserProperty(envId: String, userId: String, name: String, value: String) {
        // The property write and the pending flag go together in one transaction, so neither is
        // stored without the other.
        database.writableDatabase.transaction {
            val property = ContentValues().apply {
                put("env_id", envId)
                put("user_id", userId)
                put("name", name)
                put("value", value)
            }
            // CONFLICT_REPLACE on the (env_id, user_id, name) key overwrites an earlier value of
            // the same name.
            insertWithOnConflict("user_properties", null, property, SQLiteDatabase.CONFLICT_REPLACE)
            update("users", ContentValues().apply { put("pending", 1) }, "env_id = ? AND user_id = ?", arrayOf(envId, userId))
        }
    }

    fun interface Provider {
        fun create(): DataStoreSdk
    }
}
