package contract

import android.app.Activity

/** The activity that sources are told is in the foreground. */
typealias TrackedActivity = Activity
