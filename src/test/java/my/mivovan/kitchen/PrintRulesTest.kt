/*
 * Unit tests of the print pipeline below the page. PrinterText lays text out as 384-pixel raster
 * strips, EscPosRaster encodes one strip as a GS v 0 command, and PacedPrinterOutputStream splits
 * writes into chunks with pauses. PrintJobQueue runs jobs one at a time and hands each tracked
 * result out once. Only PrinterTextTest runs under Robolectric; the other classes are plain JUnit.
 */
package my.mivovan.kitchen

import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import printerstub.PrinterStub

@RunWith(RobolectricTestRunner::class)
class PrinterTextTest {
    /**
     * Gives only PrinterText's strips, without the initialise, feed and cut bytes that framed adds
     * around them.
     */
    private fun render(text: String, centered: Boolean = false, doubleSize: Boolean = false) =
        ByteArrayOutputStream().apply { PrinterText.write(this, text, centered, doubleSize) }.toByteArray()

    /**
     * Finds the first column with a pure black pixel in the image PrinterStub.parse rebuilds.
     * first throws if the render has no dark pixel at all.
     */
    private fun leftmostDark(data: ByteArray): Int {
        val image = PrinterStub.parse(data).image
        return (0 until image.width).first { x -> (0 until image.height).any { image.getRGB(x, it) and 0xffffff == 0 } }
    }

    @Test
    fun wrapsAt384PixelsAndKeepsBlankLines() {
        // one is the height of a single line of normal text.
        val one = stripHeights(render("Chicken Rice")).sum()
        // Six repeats make 78 characters, and a height over two lines shows that the text wrapped
        // instead of being cut off.
        assertTrue(stripHeights(render("Chicken Rice ".repeat(6))).sum() > 2 * one)
        // The empty line between A and B takes a full line, and the trailing newline adds none,
        // giving three lines.
        assertEquals(3 * one, stripHeights(render("A\n\nB\n")).sum())
        // Empty text writes no bytes at all, not even an empty strip.
        assertEquals(0, render("").size)
        assertEquals(384, PrinterStub.parse(render("x")).image.width)
    }

    @Test
    fun tallLayoutsGoOutInStripsOfAtMost128Rows() {
        val heights = stripHeights(render("Nasi Lemak Special ".repeat(20), doubleSize = true))
        assertTrue(heights.size > 2)
        // Every strip except the last is exactly 128 rows, the most EscPosRaster accepts, and the
        // last one holds whatever is left.
        assertTrue(heights.dropLast(1).all { it == 128 } && heights.last() in 1..128)
    }

    @Test
    fun centresAndDoublesOnRequest() {
        // Left-aligned text starts within 10 px of the edge. Centred Hi on a 384 px line must
        // start past 150.
        assertTrue(leftmostDark(render("Hi")) < 10)
        assertTrue(leftmostDark(render("Hi", centered = true)) > 150)
        val normal = stripHeights(render("Table 7")).sum()
        // Double size must give twice the height of the same text, with 4 px allowed either way.
        assertTrue(stripHeights(render("Table 7", doubleSize = true)).sum() in 2 * normal - 4..2 * normal + 4)
    }
}

class EscPosRasterTest {
    @Test
    fun headerBitOrderThresholdAndPadding() {
        val white = 0xffffff
        // A 10 x 2 image needs 2 bytes per row, so the last 6 bits of each row's second byte are
        // padding and must stay clear.
        val pixels = IntArray(20) { white }
        // 0xff000000 is opaque black.
        pixels[0] = 0xff000000.toInt()
        pixels[9] = 0x7f7f7f // luma 127: dark
        pixels[10] = 0x808080 // luma 128: light
        pixels[12] = 0x00000000 // transparent black: alpha is ignored
        val out = EscPosRaster.encode(10, 2, pixels)
        // GS v 0 with m 0, then 2, 0 bytes per row and 2, 0 rows, each low byte first.
        assertArrayEquals(byteArrayOf(0x1d, 0x76, 0x30, 0, 2, 0, 2, 0), out.copyOf(8))
        // Row 0: pixel 0 is bit 0x80 of byte 0, pixel 9 bit 0x40 of byte 1; row 1: pixel 2 is 0x20.
        assertArrayEquals(byteArrayOf(0x80.toByte(), 0x40, 0x20, 0), out.copyOfRange(8, out.size))
    }

    @Test
    fun refusesSizesOutOfBounds() {
        // Each case must be refused: width 0, width 2049, height 129, and 15 pixels where width
        // times height needs 16.
        for ((width, height, size) in listOf(Triple(0, 1, 0), Triple(2049, 1, 2049), Triple(8, 129, 8 * 129), Triple(8, 2, 15))) {
            assertThrows(IllegalArgumentException::class.java) { EscPosRaster.encode(width, height, IntArray(size)) }
        }
        // The largest strip accepted: 2048 px is 256 bytes per row, times 128 rows, plus the
        // 8-byte header.
        assertEquals(8 + 256 * 128, EscPosRaster.encode(2048, 128, IntArray(2048 * 128)).size)
    }
}

class PacedPrinterOutputStreamTest {
    private val writes = mutableListOf<Int>()
    private val pauses = mutableListOf<Long>()
    /**
     * Records each write's length and fails on single-byte writes, so output that went out byte by
     * byte would fail the test.
     */
    private val target = object : java.io.OutputStream() {
        override fun write(value: Int) = throw AssertionError("single bytes")
        override fun write(data: ByteArray, offset: Int, length: Int) { writes += length }
    }

    @Test
    fun splitsInto512ByteChunksPausingAfterEachAndOnFinish() {
        // The pause function is passed in, so the test records each pause length.
        val stream = PacedPrinterOutputStream(target, 30L) { pauses += it }
        stream.write(ByteArray(1300))
        // 1300 bytes go out as 512 + 512 + 276, with a 30 ms pause after every chunk, the last one
        // included.
        assertEquals(listOf(512, 512, 276), writes)
        assertEquals(listOf(30L, 30L, 30L), pauses)
        stream.finish()
        // finish adds one further pause of 300 ms.
        assertEquals(300L, pauses.last())

        // With a delay of 0, 600 bytes are written and no pause is recorded.
        PacedPrinterOutputStream(target, 0L) { pauses += it }.write(ByteArray(600))
        assertEquals(listOf(30L, 30L, 30L, 300L), pauses)
    }

    @Test
    fun refusesNegativeDelayAndBadRanges() {
        // A negative delay is refused in the constructor.
        assertThrows(IllegalArgumentException::class.java) { PacedPrinterOutputStream(target, -1L) }
        val stream = PacedPrinterOutputStream(target, 0L)
        // Offset 5 plus length 6 runs past a 10-byte array, and a negative offset is refused too.
        // Both are reported as IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { stream.write(ByteArray(10), 5, 6) }
        assertThrows(IllegalArgumentException::class.java) { stream.write(ByteArray(10), -1, 2) }
    }
}

class PrintJobQueueTest {
    @Test
    fun runsOneJobAtATimeInOrder() {
        // use closes the queue when the block ends, even if an assertion fails.
        PrintJobQueue().use { queue ->
            val running = AtomicInteger()
            val order = mutableListOf<Int>()
            val done = CountDownLatch(3)
            // Each task checks that it is the only one running and sleeps 20 ms, so any overlap or
            // change of order would show.
            for (n in 1..3) queue.submit(task = {
                assertEquals(1, running.incrementAndGet())
                Thread.sleep(20)
                order += n
                running.decrementAndGet()
            }, onFinished = { done.countDown() })
            assertTrue(done.await(5, TimeUnit.SECONDS))
            assertEquals(listOf(1, 2, 3), order)
        }
    }

    @Test
    fun statusIsReadOnceThenUnknown() {
        PrintJobQueue().use { queue ->
            val done = CountDownLatch(3)
            // true marks a job as tracked, and its id can then be read once through status.
            val sent = queue.submit(true, {}) { done.countDown() }
            val failed = queue.submit(true, { throw java.io.IOException("Paper out") }) { done.countDown() }
            val silent = queue.submit(true, { throw IllegalStateException() }) { done.countDown() }
            assertTrue(done.await(5, TimeUnit.SECONDS))
            assertEquals("sent", queue.status(sent))
            assertEquals("unknown", queue.status(sent))
            assertEquals("error: Paper out", queue.status(failed))
            // An exception's message becomes the error text. One without a message gets the fixed
            // text Printer transfer failed.
            assertEquals("error: Printer transfer failed", queue.status(silent))
            // An untracked job's id reports unknown, even straight after submit.
            assertEquals("unknown", queue.status(queue.submit(task = {})))
        }
    }

    @Test
    fun holdsAtMost128TrackedResults() {
        PrintJobQueue().use { queue ->
            val release = CountDownLatch(1)
            // 128 tracked jobs, held up behind the first one waiting on the latch, fill the table.
            // A 129th tracked submit throws, but an untracked one is still accepted.
            val ids = (1..128).map { queue.submit(true, { release.await() }) }
            assertThrows(IllegalStateException::class.java) { queue.submit(true, {}) }
            queue.submit(task = {})
            release.countDown()
            val done = CountDownLatch(1)
            // Jobs run in order, so once this one finishes, all 128 tracked jobs have finished.
            queue.submit(task = {}, onFinished = { done.countDown() })
            assertTrue(done.await(5, TimeUnit.SECONDS))
            // Reading one result frees its slot, so the tracked submit that follows is accepted.
            assertEquals("sent", queue.status(ids.first()))
            queue.submit(true, {})
        }
    }
}
