/*
 * Implements every ActivityLifecycleCallbacks method as a no-op, so each tracker registered with
 * the Application overrides only the events it needs.
 */
package lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Empty callbacks, so each tracker overrides only the ones it follows. */
abstract class ActivityLifecycleAdapter : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
