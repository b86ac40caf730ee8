/*
 * Runs work that reports through signals. start calls doStart, which must end with done, and a
 * thrown exception becomes done with that error. CompositeTask finishes after every child it holds
 * has finished.
 */
package rs.lib.mp.task

import rs.lib.mp.event.Signal

/** An error that a listener consumes, when the user may retry, waits for the retry handle. */
open class Task {
    val onErrorSignal = Signal<TaskEvent>()
    val onFinishSignal = Signal<TaskEvent>()
    private var error: Exception? = null
    private var finished = false
    private var userCanRetry = false

    fun getError() = error
    /**
     * Stays false while a task waits for a retry decision, because finish has not run yet.
     */
    fun isSuccess() = finished && error == null
    fun setUserCanRetryAfterError(value: Boolean) { userCanRetry = value }

    fun start() {
        try {
            doStart()
        } catch (e: Exception) {
            done(e)
        }
    }

    protected open fun doStart() = done(null)

    protected fun done(e: Exception?) {
        error = e
        val event = TaskEvent(this)
        if (e != null) onErrorSignal.dispatch(event)
        // Example: if a task with setUserCanRetryAfterError(true) fails and a listener consumes
        // the error, finish is skipped. A later resolve(retry = false, cancel = true) finishes it
        // with the error kept.
        if (e == null || !userCanRetry || !event.consumed) finish()
    }

    internal fun finish() {
        finished = true
        onFinishSignal.dispatch(TaskEvent(this))
    }
}

class TaskEvent(private val task: Task) {
    internal var consumed = false

    fun consume() { consumed = true }
    fun retryHandle() = RetryHandle(task)

    class RetryHandle(private val task: Task) {
        fun resolve(retry: Boolean, cancel: Boolean) {
            // Retry starts the task again from the beginning. If both arguments are false, nothing
            // happens and the task stays unfinished.
            if (retry) task.start() else if (cancel) task.finish()
        }
    }
}

class CompositeTask : Task() {
    private val tasks = ArrayList<Task>()

    fun add(task: Task) { tasks.add(task) }
    fun setOnFinishCallbackFun(callback: (TaskEvent) -> Unit) = onFinishSignal.add(callback)

    override fun doStart() {
        var left = tasks.size
        // Counts finishes, not successes, so a failed child still counts toward the total. The
        // composite itself always ends with done(null).
        tasks.forEach { it.onFinishSignal.add { if (--left == 0) done(null) } }
        tasks.forEach { it.start() }
    }
}
