/*
 * Counts started activities to tell whether the app is visible. A count going from 0 to 1 means
 * foreground, and one returning to 0 means background. Each transition updates currentState and
 * notifies the listeners. The state stays unknown until the first activity starts, and each State
 * maps one-to-one onto the proto AppVisibilityState.
 */
package lifecycle

import android.app.Activity
import contract.AppVisibilityCallback
import io.heap.core.common.proto.TrackProtos.AppVisibilityState
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The app is in the foreground while any of its activities is started; the listeners hear of each
 * change.
 */
object AppVisibilityTracker : ActivityLifecycleAdapter() {
    private var startedActivities = 0
    private val listeners = CopyOnWriteArraySet<AppVisibilityCallback>()

    @Volatile
    var currentState = State.VISIBILITY_STATE_UNKNOWN
        private set

    val isAppForegrounded: Boolean
        get() = currentState == State.VISIBILITY_STATE_APP_FOREGROUND

    fun addListener(listener: AppVisibilityCallback) {
        listeners += listener
    }

    fun removeListener(listener: AppVisibilityCallback) {
        listeners -= listener
    }

    override fun onActivityStarted(activity: Activity) {
        // Post-increment tests the old count, so only the first started activity reports
        // foreground. Moving between two activities starts the second before stopping the first,
        // so the count goes 1, 2, 1 and no change is reported.
        if (startedActivities++ == 0) update(State.VISIBILITY_STATE_APP_FOREGROUND)
    }

    override fun onActivityStopped(activity: Activity) {
        // Pre-decrement tests the new count, so only the last stop reports background.
        if (--startedActivities == 0) update(State.VISIBILITY_STATE_APP_BACKGROUND)
    }

    private fun update(state: State) {
        currentState = state
        listeners.forEach { it.onAppVisibilityStateChange(state) }
    }

    enum class State {
        VISIBILITY_STATE_UNKNOWN,
        VISIBILITY_STATE_APP_FOREGROUND,
        VISIBILITY_STATE_APP_BACKGROUND;

        fun toProto(): AppVisibilityState = when (this) {
            VISIBILITY_STATE_UNKNOWN -> AppVisibilityState.APP_VISIBILITY_STATE_UNKNOWN
            VISIBILITY_STATE_APP_FOREGROUND -> AppVisibilityState.APP_VISIBILITY_STATE_FOREGROUND
            VISIBILITY_STATE_APP_BACKGROUND -> AppVisibilityState.APP_VISIBILITY_STATE_BACKGROUND
        }
    }
}
