/*
 * Checks that a Skeleton node gives back the very SkeletonFlags instance passed to its
 * constructor, compared by identity with assertSame rather than by equality.
 */
package semantics

import android.graphics.Rect
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import semantics.SemanticsSnapshot.SemanticsNode.Skeleton
import skeleton.SkeletonColors

@RunWith(RobolectricTestRunner::class)
class SemanticsSnapshotTest {
    @Test
    fun skeletonKeepsTheFlagsItIsGiven() {
        val flags = Skeleton.SkeletonFlags()
        assertSame(flags, Skeleton(Skeleton.SkeletonType.TEXT, SkeletonColors(), 4, Rect(0, 0, 8, 8), flags, true).flags)
    }
}
