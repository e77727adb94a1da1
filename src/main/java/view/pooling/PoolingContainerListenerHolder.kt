/*
 * Keeps an ordered list of PoolingContainerListener objects that callers register and unregister.
 */
package view.pooling

internal class PoolingContainerListenerHolder {
  private val listeners = mutableListOf<PoolingContainerListener>()

  public fun addListener(listener: PoolingContainerListener) {
    listeners += listener
  }

  public fun removeListener(listener: PoolingContainerListener) {
    // Duplicates are allowed; this removes only the first equal entry, so a listener added twice
    // stays once.
    listeners -= listener
  }
}
