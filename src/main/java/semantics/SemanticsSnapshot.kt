package semantics

import android.graphics.Point
import android.graphics.Rect
import skeleton.SkeletonColors

/**
 * A [SemanticsSnapshot] contains the [root] [SemanticsNode] of a view hierarchy and its size.
 */
public class SemanticsSnapshot(
  public val root: SemanticsNode,
  public val width: Int,
  public val height: Int,
) {

  /**
   * Only id, rect and typename are always present; every other field may be null, and a null
   * subviews list means no child list was recorded.
   */
  public class SemanticsNode(
    public val id: String,
    public val name: String?,
    public val rect: Rect,
    public val type: SemanticsNodeType?,
    public val typename: String,
    public val hasFocus: Boolean?,
    public val offset: Point?,
    public val alpha: Float?,
    public val isSensitive: Boolean?,
    /**
     * Skeletons of this node.
     */
    public val skeletons: List<Skeleton>?,
    /**
     * Foreground skeletons of this node.
     */
    public val foregroundSkeletons: List<Skeleton>?,
    /**
     * A list of child nodes of this node.
     */
    public val subviews: List<SemanticsNode>?,
  ) {

    /** A skeleton of a [SemanticsNode]. */
    public class Skeleton(
      public val type: SkeletonType?,
      public val colors: SkeletonColors,
      public val radius: Int,
      public val rect: Rect,
      flags: SkeletonFlags?,
      public val isOpaque: Boolean,
    ) {
      public var flags: SkeletonFlags? = flags

      /** Specific type of Skeleton. */
      public enum class SkeletonType { TEXT }

      /**
       * SkeletonFlags has no fields of its own; its nested Appearance enum is either LIGHT or
       * DARK.
       */
      public class SkeletonFlags {
        public enum class Appearance { LIGHT, DARK }
      }
    }

    /**
     * A node's type may be null, so code switching on these constants must also handle a node with
     * no type.
     */
    public enum class SemanticsNodeType {
      TEXT,
      IMAGE,
      AREA,
      DIMMING,
      VISUAL_EFFECT,
      WEB_VIEW,
      MAP,
      TAP_BAR,
      POPOVER,
      DATE_PICKER,
      TIME_PICKER,
      PROGRESS,
      SPINNING_WHEEL,
      VIDEO,
      SURFACE,
      BUTTON,
      SPINNER,
      AD,
      CHIP,
    }
  }
}
