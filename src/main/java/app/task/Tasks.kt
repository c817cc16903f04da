/*
 * Suspends a coroutine until a Play services Task finishes, then returns its result, throws its
 * exception, or cancels if the task was cancelled. An already-complete task is answered at once;
 * otherwise a completion listener resumes the continuation on whichever thread completes the task.
 */
package app.task

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * No token is passed, so cancelling the awaiting coroutine leaves the task itself running.
 */
suspend fun <T> Task<T>.awaitTask(): T? = awaitTaskWithCancellation(null)

private suspend fun <T> Task<T>.awaitTaskWithCancellation(
    cancellationToken: CancellationTokenSource?
): T? {
    if (isComplete) {
        val e = exception
        return when {
            e != null -> throw e
            isCanceled -> throw CancellationException("Task $this was cancelled normally.")
            else -> result
        }
    }

    return suspendCancellableCoroutine { cont ->
        // Don't offload continuation to other threads, execute callback on the thread completing the task
        addOnCompleteListener(
            DirectExecutor,
            { task ->
                val e = task.exception
                if (e == null) {
                    // A cancelled task with no exception cancels the coroutine instead of resuming
                    // it, so the caller sees a CancellationException.
                    if (task.isCanceled) cont.cancel() else cont.resume(task.result)
                } else {
                    cont.resumeWithException(e)
                }
            }
        )
        if (cancellationToken != null) cont.invokeOnCancellation { cancellationToken.cancel() }
    }
}
