/*
 * Opens heap.db through SQLiteOpenHelper, which calls onCreate to create the four tables when the
 * file does not yet exist. Every table carries env_id, so several environments share one file.
 * Users, user_properties and sessions use composite primary keys. Messages get an autoincrement id
 * that the uploader uses for ordering and deletion.
 */
package datastore

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The one SQLite database that DataStoreSdk, DataStoreUploader and DataStorePruneService share.
 * A user's pending flag is set while its identity or properties still need uploading.
 */
class HeapDatabase(context: Context) : SQLiteOpenHelper(context, "heap.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // A user is unique within its environment; pending is 1 while something about the user
        // awaits upload.
        db.execSQL(
            "CREATE TABLE users (env_id TEXT NOT NULL, user_id TEXT NOT NULL, identity TEXT, " +
                "creation_time INTEGER NOT NULL, pending INTEGER NOT NULL, PRIMARY KEY (env_id, user_id))"
        )
        db.execSQL(
            "CREATE TABLE user_properties (env_id TEXT NOT NULL, user_id TEXT NOT NULL, name TEXT NOT NULL, " +
                "value TEXT NOT NULL, PRIMARY KEY (env_id, user_id, name))"
        )
        // Keyed by user as well as session id, so the same session id under two users makes two
        // rows.
        db.execSQL(
            "CREATE TABLE sessions (env_id TEXT NOT NULL, user_id TEXT NOT NULL, session_id TEXT NOT NULL, " +
                "start_time INTEGER NOT NULL, PRIMARY KEY (env_id, user_id, session_id))"
        )
        // AUTOINCREMENT never reuses the id of a deleted row, so a higher id always means a later
        // insert.
        db.execSQL(
            "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, env_id TEXT NOT NULL, user_id TEXT NOT NULL, " +
                "session_id TEXT NOT NULL, time INTEGER NOT NULL, payload BLOB NOT NULL)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
