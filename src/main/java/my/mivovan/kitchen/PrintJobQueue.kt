/*
 * Runs print tasks one at a time, in submission order, on a single background thread. A tracked
 * job gets an entry in a shared map that goes from pending to either sent or an error message. The
 * first status read after the job ends removes that entry. Entries that are never read stay in the
 * map and count toward the limit of 128.
 */
package my.mivovan.kitchen

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PrintJobQueue : AutoCloseable {
    companion object {
        private const val MAX_PENDING_TRACKED_JOBS = 128
    }

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val results = ConcurrentHashMap<String, String>()

    @Synchronized
    fun submit(
        tracked: Boolean = false,
        task: () -> Unit,
        onFinished: (Exception?) -> Unit = {}
    ): String {
        check(!tracked || results.size < MAX_PENDING_TRACKED_JOBS) {
            "Too many pending print jobs; finish or restart the app"
        }
        val id = UUID.randomUUID().toString()
        // An untracked job gets an id but no entry, so status for that id always returns unknown.
        if (tracked) results[id] = "pending"
        try {
            executor.execute {
                val error = try {
                    task()
                    null
                } catch (exception: Exception) {
                    exception
                }
                if (tracked) {
                    error?.run { results[id] = "error: ${message ?: "Printer transfer failed"}" }
                        ?: run { results[id] = "sent" }
                }
                onFinished(error)
            }
        } catch (exception: Exception) {
            // If the executor rejects the task, for example after close, the pending entry is
            // dropped and the error is rethrown.
            results.remove(id)
            throw exception
        }
        return id
    }

    fun status(id: String): String =
        results[id]?.also { if (it != "pending") results.remove(id, it) } ?: "unknown"

    override fun close() = executor.shutdown()
}
