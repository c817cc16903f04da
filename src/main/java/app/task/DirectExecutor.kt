package app.task

import java.util.concurrent.Executor

/*
 * Executes callbacks on the thread completing the [Task].
 */
internal object DirectExecutor : Executor {

    /**
     * Runs the callback inline, with no thread switch, so it must not block.
     */
    override fun execute(runnable: Runnable) {
        runnable.run()
    }
}
