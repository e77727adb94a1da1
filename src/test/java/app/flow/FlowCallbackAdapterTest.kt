/*
 * Tests FlowCallbackAdapter with one single-thread executor and a consumer that records each value
 * together with whether it ran on that executor's thread. The test collects a buffered channel
 * flow and checks that a repeat collect for the same consumer is dropped. It then disconnects and
 * collects again to pick up a value sent in between.
 */
package app.flow

import androidx.core.util.Consumer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class FlowCallbackAdapterTest {
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Submitting a task and waiting on it captures the executor's only thread, which the consumer
     * compares against.
     */
    private val executorThread = executor.submit<Thread> { Thread.currentThread() }.get()
    private val received = LinkedBlockingQueue<String>()
    private val consumer = Consumer<String> {
        received.add(if (Thread.currentThread() === executorThread) "$it on executor" else "$it elsewhere")
    }

    @After fun shutDown() { executor.shutdownNow() }

    /** Runs everything already queued on the executor. */
    private fun drain() = executor.submit {}.get(5, TimeUnit.SECONDS)

    /**
     * Returns null after five seconds, so a missing value fails the assertion instead of hanging
     * the test.
     */
    private fun next() = received.poll(5, TimeUnit.SECONDS)

    @Test
    fun collectDeliversOnTheExecutorIgnoresASecondCollectAndStopsOnDisconnect() {
        val adapter = FlowCallbackAdapter()
        val channel = Channel<String>(Channel.UNLIMITED)
        // The unlimited buffer lets trySend succeed before any collector exists, so a and b wait
        // in the channel.
        channel.trySend("a"); channel.trySend("b")

        adapter.collect(executor, consumer, channel.receiveAsFlow())
        adapter.collect(executor, consumer, flowOf("ignored"))
        assertEquals("a on executor", next())
        assertEquals("b on executor", next())
        drain()
        assertTrue("second collect was ignored: $received", received.isEmpty())

        adapter.disconnect(consumer)
        // Draining after disconnect, and again after sending, lets any stray delivery of late land
        // before the emptiness check.
        drain()
        channel.trySend("late")
        drain()
        assertTrue("nothing after disconnect: $received", received.isEmpty())

        // Disconnect frees the consumer, so it may collect again and gets what the old one left.
        adapter.collect(executor, consumer, channel.receiveAsFlow())
        assertEquals("late on executor", next())
    }
}
