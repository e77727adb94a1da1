/*
 * Reads what is waiting to be uploaded from HeapDatabase and clears it after a successful upload.
 * UploadCoordinatorService calls pendingUsers and pendingMessages to build one batch. Only when
 * the server accepts it does it call markUsersUploaded and deleteMessages, passing back the same
 * users and message ids it read.
 */
package datastore

import androidx.core.database.sqlite.transaction
import io.heap.core.common.proto.CommonProtos.Value
import io.heap.core.common.proto.TrackProtos
import io.heap.core.common.proto.TrackProtos.UserUpload

/** What the upload coordinator reads from the data store, and clears once the server took it. */
class DataStoreUploader(private val database: HeapDatabase) {
    /** The users of [envId] whose identity or properties still need uploading, with all their properties. */
    fun pendingUsers(envId: String): List<UserUpload> {
        val db = database.readableDatabase
        // The user cursor is drained into a list and closed before the property queries run, so
        // only one cursor is open at a time.
        val users = db.rawQuery("SELECT user_id, identity FROM users WHERE env_id = ? AND pending = 1", arrayOf(envId)).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) to cursor.getString(1) else null }.toList()
        }
        // An identity stored as SQL NULL is sent as the empty string, since a proto string field
        // cannot hold null.
        return users.map { (userId, identity) ->
            UserUpload.newBuilder().setEnvId(envId).setUserId(userId).setIdentity(identity ?: "").apply {
                // Every property value is sent as a string Value, matching the TEXT column.
                db.rawQuery("SELECT name, value FROM user_properties WHERE env_id = ? AND user_id = ?", arrayOf(envId, userId)).use { cursor ->
                    while (cursor.moveToNext()) putProperties(cursor.getString(0), Value.newBuilder().setString(cursor.getString(1)).build())
                }
            }.build()
        }
    }

    /** Up to [limit] stored messages of [envId] in the order they were stored, by row id. */
    fun pendingMessages(envId: String, limit: Int = 1000): Map<Long, TrackProtos.Message> =
        database.readableDatabase.rawQuery(
            "SELECT id, payload FROM messages WHERE env_id = ? ORDER BY id LIMIT ?",
            arrayOf(envId, limit.toString())
        ).use { cursor ->
            val messages = LinkedHashMap<Long, TrackProtos.Message>()
            // The LinkedHashMap keeps the ORDER BY id order, so values and keys both follow
            // storage order; ids 3, 5 and 9, for example, are sent and later deleted in that
            // order.
            while (cursor.moveToNext()) messages[cursor.getLong(0)] = TrackProtos.Message.parseFrom(cursor.getBlob(1))
            messages
        }

    /**
     * Clears the pending flag of each uploaded user in one transaction; an empty list changes
     * nothing.
     */
    fun markUsersUploaded(users: List<UserUpload>) = database.writableDatabase.transaction {
        users.forEach { user ->
            execSQL("UPDATE users SET pending = 0 WHERE env_id = ? AND user_id = ?", arrayOf(user.envId, user.userId))
        }
    }

    /** In one transaction, so a batch of deletes is written once. */
    fun deleteMessages(ids: Collection<Long>) = database.writableDatabase.transaction {
        // An id that no longer exists deletes nothing.
        ids.forEach { id -> execSQL("DELETE FROM messages WHERE id = ?", arrayOf(id)) }
    }

    fun interface Provider {
        fun create(): DataStoreUploader
    }
}
