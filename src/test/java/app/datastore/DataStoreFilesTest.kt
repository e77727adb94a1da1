/*
 * Checks under Robolectric that dataStoreFile resolves a name to filesDir/datastore/<name>, and
 * that it gives the same File whether called on the Application or on an Activity.
 */
package app.datastore

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataStoreFilesTest {
    @Test
    fun dataStoreFileIsUnderFilesDirDatastoreFromAnyContext() {
        val app = RuntimeEnvironment.getApplication()
        // setup() drives the activity through create, start and resume, so it is a live context
        // distinct from the application.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val expected = File(app.filesDir, "datastore/settings.pb")
        assertEquals(expected, app.dataStoreFile("settings.pb"))
        assertEquals(expected, activity.dataStoreFile("settings.pb"))
    }
}
