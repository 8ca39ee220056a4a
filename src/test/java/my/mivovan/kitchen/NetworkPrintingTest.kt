package my.mivovan.kitchen

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import printerstub.PrinterStub

@RunWith(RobolectricTestRunner::class)
class NetworkPrintingTest {
    private lateinit var printer: PrinterStub
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // The printer listens before the app starts, so it is there before any print is sent.
        printer = PrinterStub(9100)
        activity = startApp()
        activity.findViewById<EditText>(R.id.printerIpInput).setText("127.0.0.1")
        activity.findViewById<Spinner>(R.id.printSpeedSpinner).setSelection(2)
        activity.findViewById<View>(R.id.saveSettingsBtn).performClick()
    }

    @After
    fun tearDown() = printer.close()

    @Test
    fun testPrintButtonSendsFramedRasterTicket() {
        activity.findViewById<View>(R.id.testPrintBtn).performClick()
        // The prefix Print skips the Settings saved toast left over from setUp.
        assertEquals("Print sent", awaitToast("Print"))

        val job = printer.nextJob(10_000)!!
        assertFramedRaster(job)
        val pixels = job.image.getRGB(0, 0, 384, job.image.height, null, 0, 384)
        // The parsed image holds only pure black and white. Requiring between one pixel and a
        // quarter of them to be dark rules out both a blank strip and a solid block.
        val dark = pixels.count { it and 0xffffff == 0 }
        assertTrue("dark text on white, not a block: $dark of ${pixels.size}", dark in 1..pixels.size / 4)
    }

    @Test
    fun queuedJobGoesFromPendingToSentOrError() {
        val bridge = activity.printerBridge()
        // queuePrintText returns an id at once, while the job is still pending.
        val id = bridge.queuePrintText("Order 12\n1x Nasi Lemak")
        assertEquals("pending", activity.printStatus(id))
        assertEquals("Print sent", awaitToast("Print"))
        assertEquals("sent", activity.printStatus(id))
        // A result is handed out only once, so a second read of the same id gives unknown.
        assertEquals("unknown", activity.printStatus(id))
        // The page text is sent with three newlines added, so the expected bytes are built from
        // the text plus \n\n\n.
        assertArrayEquals(framed("Order 12\n1x Nasi Lemak\n\n\n"), printer.nextJob(10_000)!!.raw)

        // With the port closed, the next connection fails, and the job's status becomes error:
        // followed by the cause.
        printer.close()
        val failed = bridge.queuePrintText("Order 13")
        val toast = awaitToast("Print")
        assertTrue(toast, toast.startsWith("Print failed: "))
        assertTrue(activity.printStatus(failed).startsWith("error: "))
    }

    @Test
    fun pageCallsRefuseBlankTextAndMissingPrinterIp() {
        val bridge = activity.printerBridge()
        // Text that is only whitespace and a newline is refused by throwing, before any job is
        // queued.
        assertThrows(IllegalArgumentException::class.java) { bridge.queuePrintText(" \n") }

        // commit() writes the removal at once. Without an IP, queuePrintText throws, while
        // printText, testPrintFromWeb and printQrTicket only toast.
        activity.getSharedPreferences("mivovan_device_settings", 0).edit().remove("printer_ip").commit()
        val refused = assertThrows(IllegalArgumentException::class.java) { bridge.queuePrintText("Order 14") }
        assertEquals("Printer IP not set", refused.message)
        bridge.printText("Order 14")
        assertEquals("Printer IP not set", awaitToast(""))
        bridge.testPrintFromWeb()
        assertEquals("Printer IP not set", awaitToast(""))
        bridge.printQrTicket("Shop", "Table 1", "https://shop01.example/t/1")
        assertEquals("Printer IP not set", awaitToast(""))
        // A null from nextJob(500) shows that none of the refused calls opened a connection within
        // half a second.
        assertEquals(null, printer.nextJob(500))
    }

    @Test
    fun pagePrintTextAndTestPrintReachPrinter() {
        val bridge = activity.printerBridge()
        bridge.printText("Table 5\n2x Laksa")
        assertEquals("Print sent", awaitToast("Print"))
        assertArrayEquals(framed("Table 5\n2x Laksa\n\n\n"), printer.nextJob(10_000)!!.raw)

        bridge.testPrintFromWeb()
        assertEquals("Print sent", awaitToast("Print"))
        assertEquals(384, printer.nextJob(10_000)!!.image.width)
    }

    @Test
    fun qrTicketCarriesLinkAsQrCodeAndPrintsIt() {
        val link = "https://shop01.example/order?table=7"
        activity.printerBridge().printQrTicket("mivoVan Cafe", "Table 7", link)
        assertEquals("Print sent", awaitToast("Print"))

        val job = printer.nextJob(10_000)!!
        assertEquals(listOf(link), job.qrCodes)
        // The shop name is rendered centred, and the job must contain exactly those raster bytes.
        val names = ByteArrayOutputStream().apply { PrinterText.write(this, "mivoVan Cafe\n", true) }.toByteArray()
        assertTrue(job.raw.toList().windowed(names.size).any { it == names.toList() })
        // The store command counts its length in pL pH from cn onward (cn, fn and m, plus the
        // data). The 36-character link gives pL 39 and pH 0, and the print command with pL 3 must
        // follow right after.
        val store = byteArrayOf(0x1D, 0x28, 0x6B, (link.length + 3).toByte(), 0, 0x31, 0x50, 0x30) + link.toByteArray()
        val print = byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30)
        assertTrue(job.raw.toList().windowed(store.size + print.size).any { it == (store + print).toList() })

        // 65533 characters plus the 3 counted bytes make 65536, one more than pL pH can express,
        // and the job fails with this message instead of printing.
        activity.printerBridge().printQrTicket("mivoVan Cafe", "Table 8", "x".repeat(65533))
        assertEquals("Print failed: QR link is too long", awaitToast("Print"))
    }
}
