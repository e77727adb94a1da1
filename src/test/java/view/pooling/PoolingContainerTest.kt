/*
 * Tests the View extensions for pooling containers. Listeners added to a view are kept in order in
 * one PoolingContainerListenerHolder stored under a view tag. A view is within a pooling container
 * only when some ancestor, not the view itself, carries is_pooling_container_tag set to true.
 */
package view.pooling

import android.view.View
import android.widget.FrameLayout
import com.bririrel.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PoolingContainerTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The holder's private list, the only place the listeners are kept. */
    private fun View.heldListeners(): Pair<Any, List<*>> {
        // The cast fails if nothing was ever added, since the holder exists only after a first
        // addListener.
        val holder = getTag(R.id.pooling_container_listener_holder_tag) as PoolingContainerListenerHolder
        // Reads the private field listeners by reflection, so renaming or retyping it breaks these
        // tests at run time.
        val field = PoolingContainerListenerHolder::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        return holder to field.get(holder) as List<*>
    }

    @Test
    fun addAndRemoveListenerKeepTheListenersInTheHolderOnTheViewsTag() {
        val view = View(context)
        // Two distinct empty listeners, so order and identity in the list can be checked.
        val first = object : PoolingContainerListener {}
        val second = object : PoolingContainerListener {}
        view.addListener(first)
        view.addListener(second)
        val (holder, listeners) = view.heldListeners()
        assertEquals(listOf(first, second), listeners)

        view.removeListener(first)
        val (sameHolder, left) = view.heldListeners()
        // Removal keeps the same holder on the tag and only shrinks its list.
        assertSame(holder, sameHolder)
        assertEquals(listOf(second), left)
    }

    @Test
    fun aViewIsWithinAPoolingContainerOnlyWhenAnAncestorIsOne() {
        val container = FrameLayout(context).apply { setTag(R.id.is_pooling_container_tag, true) }
        val middle = FrameLayout(context).also { container.addView(it) }
        val child = View(context).also { middle.addView(it) }

        assertTrue(container.isPoolingContainer())
        // The tag is not inherited: middle's parent is a container, but middle itself is not.
        assertFalse(middle.isPoolingContainer())
        assertTrue(child.isWithinPoolingContainer())
        assertFalse("a container is not within itself", container.isWithinPoolingContainer())
        // A view inside an untagged FrameLayout has no pooling ancestor.
        assertFalse(View(context).also { FrameLayout(context).addView(it) }.isWithinPoolingContainer())
    }
}
