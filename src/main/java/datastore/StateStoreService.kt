/*
 * Saves and loads each environment's state as a protobuf file named after its env id in the app's
 * data store folder. A save overwrites the whole file, and load returns null when no file exists.
 */
package datastore

import android.content.Context
import app.datastore.dataStoreFile
import io.heap.core.common.proto.EnvironmentStateProtos.EnvironmentState

/** Keeps each environment's state in its own file under the app's datastore folder. */
class StateStoreService(private val context: Context) {
    /** The saved state of [envId], or null when none was saved. */
    fun load(envId: String): EnvironmentState? =
        file(envId).takeIf { it.exists() }?.inputStream()?.use { EnvironmentState.parseFrom(it) }

    fun save(environment: EnvironmentState) {
        val file = file(environment.envId)
        // Creates the folder on the first save, since opening a stream in a missing folder throws.
        file.parentFile?.mkdirs()
        file.outputStream().use { environment.writeTo(it) }
    }

    private fun file(envId: String) = context.dataStoreFile("heap-environment-$envId.pb")

    fun interface Provider {
        fun create(): StateStoreService
    }
}
