/*
 * Keeps pooling-container state on a View through tags. One tag marks the view as a container, and
 * isWithinPoolingContainer looks for that mark up the ancestor chain. Another tag holds a listener
 * holder that addListener and removeListener share.
 */
package view.pooling

import android.view.View
import androidx.core.view.ancestors
import com.bririrel.app.R

public fun View.addListener(listener: PoolingContainerListener) {
  getPoolingContainerListenerHolder(this).addListener(listener)
}

public fun View.isPoolingContainer(): Boolean {
  // A view with no tag, or a non-Boolean tag, is not a pooling container.
  return getTag(isPoolingContainerTagKey) as? Boolean ?: false
}

public fun View.isWithinPoolingContainer(): Boolean {
  // Ancestors that aren't Views are skipped, and the first container found ends the
  // search.
  for (ancestor in ancestors) {
    if (ancestor is View && ancestor.isPoolingContainer()) {
      return true
    }
  }
  return false
}

public fun View.removeListener(listener: PoolingContainerListener) {
  getPoolingContainerListenerHolder(this).removeListener(listener)
}

/** Tag under which a view keeps its listener holder. */
private val holderTagKey = R.id.pooling_container_listener_holder_tag

/** Tag used to mark a view as a pooling container. */
private val isPoolingContainerTagKey = R.id.is_pooling_container_tag

/**
 * The holder is created on first use and kept in the view's tag, so later calls share one listener
 * list.
 */
private fun getPoolingContainerListenerHolder(view: View): PoolingContainerListenerHolder {
  // The cast expects the tag, if one is set, to be a PoolingContainerListenerHolder; a value of
  // any other type there throws ClassCastException.
  var holder = view.getTag(holderTagKey) as PoolingContainerListenerHolder?
  if (holder == null) {
    holder = PoolingContainerListenerHolder()
    view.setTag(holderTagKey, holder)
  }
  return holder
}
