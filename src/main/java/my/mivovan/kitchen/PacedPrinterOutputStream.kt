/*
 * Wraps a stream so data reaches the printer in flushed chunks with a pause after each, which
 * gives a slow printer time to keep up.
 */
package my.mivovan.kitchen

import java.io.OutputStream
import kotlin.math.min

class PacedPrinterOutputStream(
    private val target: OutputStream,
    private val delayMs: Long = 30L,
    private val pause: (Long) -> Unit = Thread::sleep
) : OutputStream() {
    init { require(delayMs >= 0L) }

    override fun write(value: Int) = write(byteArrayOf(value.toByte()))

    override fun write(data: ByteArray, offset: Int, length: Int) {
        require(offset >= 0 && length >= 0 && offset <= data.size - length)
        var sent = 0
        while (sent < length) {
            // For example, 1200 bytes go out as 512, 512 and 176 bytes, with three pauses.
            val chunk = min(512, length - sent)
            target.write(data, offset + sent, chunk)
            target.flush()
            if (delayMs > 0L) pause(delayMs)
            sent += chunk
        }
    }

    override fun flush() {
        target.flush()
    }

    fun finish() {
        flush()
        /* Pause briefly after the final flush. */
        pause(300L)
    }
}
