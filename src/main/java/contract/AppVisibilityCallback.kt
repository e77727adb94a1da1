/*
 * A single-method listener told of each change to the app's visibility.
 */
package contract

import lifecycle.AppVisibilityTracker

fun interface AppVisibilityCallback {
    fun onAppVisibilityStateChange(state: AppVisibilityTracker.State)
}
