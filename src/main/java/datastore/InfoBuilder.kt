/*
 * Builds the library, application and device descriptions as protobuf messages. The library info
 * is fixed at construction. Application and device info are read from the package manager and
 * Build when the object is created, and read again on refresh().
 */
package datastore

import android.content.Context
import android.os.Build
import io.heap.core.common.proto.CommonProtos.ApplicationInfo
import io.heap.core.common.proto.CommonProtos.DeviceInfo
import io.heap.core.common.proto.CommonProtos.LibraryInfo

/** The library, application and device that every message names; refresh() reads them anew. */
class InfoBuilder(private val context: Context) {
    val baseLibraryInfo: LibraryInfo = LibraryInfo.newBuilder()
        .setName("heap-core")
        .setVersion("1.0.0")
        .setPlatform("android")
        .build()

    /**
     * Volatile so a value replaced by refresh on one thread is seen by readers on others;
     * StateStore compares it with the saved last observed version to detect an app update.
     */
    @Volatile
    var applicationInfo: ApplicationInfo = readApplicationInfo()
        private set

    @Volatile
    var deviceInfo: DeviceInfo = readDeviceInfo()
        private set

    fun refresh() {
        applicationInfo = readApplicationInfo()
        deviceInfo = readDeviceInfo()
    }

    private fun readApplicationInfo(): ApplicationInfo {
        // Looked up for the app's own package; its versionName may be null and is then sent as the
        // empty string.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        return ApplicationInfo.newBuilder()
            .setAppName(context.applicationInfo.loadLabel(context.packageManager).toString())
            .setAppId(context.packageName)
            .setAppVersion(packageInfo.versionName ?: "")
            .build()
    }

    /**
     * Each Build field falls back to the empty string when null; the platform reads "Android 14"
     * on a device running release 14.
     */
    private fun readDeviceInfo(): DeviceInfo = DeviceInfo.newBuilder()
        .setModel(Build.MODEL ?: "")
        .setVendor(Build.MANUFACTURER ?: "")
        .setPlatform("Android ${Build.VERSION.RELEASE}")
        .build()

    fun interface Provider {
        fun create(): InfoBuilder
    }
}
