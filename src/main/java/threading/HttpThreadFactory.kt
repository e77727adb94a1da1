/*
 * Gives every thread it makes the same fixed name and marks it as a daemon.
 */
package threading

import java.util.concurrent.ThreadFactory

/**
 * Makes daemon threads under the given name, so a pending request or task never keeps the process alive.
 */
class HttpThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(runnable: Runnable) = Thread(runnable, name).apply { isDaemon = true }
}
