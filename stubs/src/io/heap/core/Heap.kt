// Stand-in for the Heap SDK's public facade (not served by any registry): the first startRecording
// builds the one HeapApiImpl over the project's own datastore classes and registers the lifecycle
// trackers; every other call hands on to it. Before that, getters give null and the rest does nothing.
package io.heap.core

import android.app.Application
import android.content.Context
import app.http.HttpClient
import datastore.DataStorePruneService
import datastore.DataStoreSdk
import datastore.DataStoreUploader
import datastore.DataUploaderService
import datastore.HeapDatabase
import datastore.InfoBuilder
import datastore.StateStoreService
import datastore.UploadCoordinatorService
import heap.api.HeapApiImpl
import lifecycle.ActivityTracker
import lifecycle.AppVisibilityTracker
import plugin.SourceLibrary
import java.util.Date

object Heap {
    internal var api: HeapApiImpl? = null

    fun startRecording(context: Context, envId: String, options: Options = Options()) {
        val heapApi = api ?: create(context.applicationContext as Application).also { api = it }
        heapApi.startRecording(envId, options, Date())
    }

    private fun create(application: Application): HeapApiImpl {
        application.registerActivityLifecycleCallbacks(ActivityTracker)
        application.registerActivityLifecycleCallbacks(AppVisibilityTracker)
        val database by lazy { HeapDatabase(application) }
        return HeapApiImpl(
            { StateStoreService(application) },
            { DataStorePruneService(database) },
            { DataStoreSdk(database) },
            { DataStoreUploader(database) },
            { InfoBuilder(application) },
            { infoBuilder, uploaderOptions -> DataUploaderService(infoBuilder, uploaderOptions, HttpClient()) },
            { UploadCoordinatorService() },
        )
    }

    fun stopRecording() {
        api?.stopRecording()
    }

    fun track(event: String, properties: Map<String, Any>, timestamp: Date, sourceLibrary: SourceLibrary?) {
        api?.track(event, properties, timestamp, sourceLibrary, null)
    }

    fun identify(identity: String) {
        api?.identify(identity, Date())
    }

    fun resetIdentity() {
        api?.resetSession()
    }

    fun addUserProperties(properties: Map<String, Any>) {
        api?.addUserProperties(properties)
    }

    fun addEventProperties(properties: Map<String, Any>) {
        api?.addGlobalProperties(properties)
    }

    fun removeEventProperty(name: String) {
        api?.removeGlobalProperty(name)
    }

    fun clearEventProperties() {
        api?.clearGlobalProperties()
    }

    fun getIdentity(): String? = api?.getIdentity()

    fun getUserId(): String? = api?.getUserId()

    fun getSessionId(): String? = api?.getSessionId(Date())

    fun fetchSessionId(): String? = api?.fetchSessionId(Date())
}
