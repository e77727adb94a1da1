/*
 * Connects Flows to callback-style Consumers so that each consumer gets a coroutine that collects
 * its flow on a given Executor. collect starts that coroutine and keeps its Job in a map keyed by
 * the consumer. disconnect cancels the Job and removes the entry. Both methods hold the same lock,
 * so they can be called from any thread.
 */
package app.flow

import androidx.core.util.Consumer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class FlowCallbackAdapter {

   private val lock = ReentrantLock()
   /**
    * Consumers are compared with equals/hashCode, so an equal consumer counts as the same
    * registration.
    */
   private val consumerJobs = mutableMapOf<Consumer<*>, Job>()

   fun <T: Any?> collect(executor: Executor, consumer: Consumer<T>, flow: Flow<T>) {
      lock
         .withLock {
            // While a consumer is registered, further collect calls for it are ignored, even with
            // a different flow or executor, until disconnect removes it.
            if (consumerJobs[consumer] == null) {
               consumerJobs[consumer] =
                  CoroutineScope(executor.asCoroutineDispatcher())
                     .launch {
                        flow
                           .collect { value ->
                              consumer.accept(value)
                           }
                     }
            }
      }
   }

   fun disconnect(consumer: Consumer<*>) {
      lock
         .withLock {
            if (consumerJobs[consumer] != null) {
               consumerJobs[consumer]?.cancel()
            }
            // The entry is removed even when no Job was found, so disconnecting twice or
            // disconnecting an unknown consumer does nothing.
            consumerJobs.remove(consumer)
         }
   }

}
