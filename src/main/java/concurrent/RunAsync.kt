package concurrent

import java.util.concurrent.Executor

/** Runs [task] on this executor; the caller does not wait for it. */
fun Executor.runAsync(task: () -> Unit) = execute(task)
