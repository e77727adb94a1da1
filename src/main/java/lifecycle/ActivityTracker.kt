/*
 * Keeps a weak reference to the most recently resumed activity and notifies the registered
 * listeners each time an activity resumes. The weak reference lets a finished activity be garbage
 * collected.
 */
package lifecycle

import android.app.Activity
import contract.TrackedActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

/** Follows the resumed activity and tells the listeners of each one that comes to the foreground. */
object ActivityTracker : ActivityLifecycleAdapter() {
    private var current = WeakReference<TrackedActivity>(null)
    /**
     * Copy-on-write, so listeners can be added or removed while a notification loop runs.
     */
    private val listeners = CopyOnWriteArraySet<ActivityCallback>()

    val currentActivity: TrackedActivity?
        get() = current.get()

    fun addListener(listener: ActivityCallback) {
        listeners += listener
    }

    fun removeListener(listener: ActivityCallback) {
        listeners -= listener
    }

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        listeners.forEach { it.onActivityUpdated(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        // Clears the reference only if the paused activity is still the current one; a pause
        // arriving after another activity resumed leaves the newer one in place.
        if (current.get() === activity) current = WeakReference(null)
    }

    fun interface ActivityCallback {
        fun onActivityUpdated(activity: TrackedActivity)
    }
}
