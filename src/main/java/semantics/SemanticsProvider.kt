package semantics

import android.view.View

/**
 * Both request methods return nothing; the result only arrives through the onSemantics callback.
 * Callers can check isSupported first.
 */
public interface SemanticsProvider {

  /**
   * Whether semantics snapshot generation is supported.
   */
  public val isSupported: Boolean

  /** A list of classes that will be ignored when generating semantics snapshots, if desired. */
  public val excludedViewClasses: List<Class<out View>>

  /**
   * Requests the semantics of the Android view hierarchy.
   *
   * @param onSemantics Callback that will be called when the result is ready.
   */
  public fun requestSemantics(onSemantics: (SemanticsResult) -> Unit)

  /**
   * Populates a [SemanticsSnapshot] for a root [View].
   *
   * @param view The root view to start traversing from.
   * @param onSemantics Callback that will be called when the semantics snapshot is ready.
   */
  public fun populateSemantics(view: View, onSemantics: (SemanticsSnapshot) -> Unit)
}
