/*
 * Streams a growing audio file to a dictation session. start opens the session, each tick uploads
 * bytes appended since the last read with a rising sequence number, and finish sends the rest as
 * the tail and returns close's result. When the session fails, fallback's result is returned
 * instead. id, broken and abandoned are read from the caller and written on the executor, so they
 * are volatile; sent and seq are touched only by executor tasks. Expected order is start, any
 * ticks, then one of finish or cancel, and either one shuts the executor down.
 */
package ai.zendanex.app

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/**
 * Live-dictation session: new audio bytes of [file] are uploaded as chunks while
 * recording, and [finish] sends the remaining tail to close the session.
 *  - a session that never opens or breaks on an upload falls back to [fallback];
 *  - all network work runs on one single-thread executor, so ticks never block and
 *    tasks run in submission order.
 */
class Dictation<T>(
    private val prefs: Prefs,
    private val file: File,
    private val open: () -> String,
    private val close: (id: String, seq: Int, tail: ByteArray) -> T,
    private val fallback: () -> T,
    private val act: Act? = null
) {
    /**
     * One thread runs open, chunks and close strictly in order, and confines sent and seq to that
     * thread.
     */
    private val exec = Executors.newSingleThreadExecutor()
    /**
     * Stays null while open is pending and also after open fails.
     */
    @Volatile private var id: String? = null
    /**
     * File offset already uploaded; only readNew advances it.
     */
    private var sent = 0L
    /**
     * Incremented only after a chunk uploads, so a failed or empty read uses no number; close
     * receives the next unused one.
     */
    private var seq = 0
    @Volatile private var broken = false
    @Volatile private var abandoned = false

    fun start() {
        exec.execute {
            try {
                val s = open()
                id = s
                // finish or cancel may have run while open was in flight; nobody else holds this
                // session, so it is cancelled here and any error is ignored.
                if (abandoned) runCatching { SttClient.dictationCancel(prefs, s, act) }
            } catch (_: Exception) {
                // id stays null, so finish returns fallback without queuing close.
                broken = true
            }
        }
    }

    fun tick() {
        // The check skips work after shutdown, and runCatching covers a shutdown that lands
        // between the check and execute.
        if (exec.isShutdown) return
        runCatching { exec.execute {
            // Ticks before open completes do nothing; sent doesn't move, so those bytes go out
            // with a later chunk.
            val s = id ?: return@execute
            if (broken || abandoned) return@execute
            try {
                // For example, with sent at 32000 and the file now 48000 bytes long, 16000 bytes
                // go out as chunk seq.
                val bytes = readNew()
                if (bytes.isNotEmpty()) {
                    SttClient.dictationChunk(prefs, s, seq, bytes, act)
                    seq++
                }
            } catch (_: Exception) {
                broken = true
            }
        } }
    }

    /** Final result: the session's, or [fallback]'s when the session broke or never opened. */
    fun finish(): T {
        // Open is still pending or has failed. cancel sets abandoned, so a late open cancels
        // itself, and queues a cancel behind open for one that set id before abandoned was set;
        // its shutdown still lets the queued tasks run.
        if (id == null) {
            cancel()
            return fallback()
        }
        // Queued behind any pending ticks, so close sees every earlier chunk and the final seq.
        val task = exec.submit(Callable {
            val s = id!!
            if (!broken) {
                try {
                    // Everything not yet uploaded goes as the tail; if close throws, control falls
                    // through to fallback.
                    return@Callable close(s, seq, readNew())
                } catch (_: Exception) {}
            }
            fallback()
        })
        return try {
            task.get()
        } catch (e: ExecutionException) {
            // Unwraps so the caller gets the task's own exception, such as one thrown by fallback.
            throw e.cause ?: e
        } finally {
            // Later ticks now return early.
            exec.shutdown()
        }
    }

    /** Fire-and-forget tear-down: cancels the server session if one was opened. */
    fun cancel() {
        // Set first so an open that is still running cancels its own session.
        abandoned = true
        runCatching { exec.execute {
            // Runs after queued ticks, which skip because abandoned is set.
            id?.let { runCatching { SttClient.dictationCancel(prefs, it, act) } }
        } }
        exec.shutdown()
    }

    private fun readNew(): ByteArray =
        RandomAccessFile(file, "r").use { raf ->
            val len = raf.length()
            // A file no longer than sent yields an empty array and leaves sent unchanged.
            if (len <= sent) ByteArray(0)
            else {
                raf.seek(sent)
                val buf = ByteArray((len - sent).toInt())
                raf.readFully(buf)
                // Advanced only after readFully succeeds.
                sent = len
                buf
            }
        }
}
