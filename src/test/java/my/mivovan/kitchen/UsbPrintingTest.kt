/*
 * Tests of printing to a USB printer under Robolectric. DrainedUsbConnection takes the place of
 * Robolectric's UsbDeviceConnection shadow. When an interface is claimed, a thread starts copying
 * the connection's outgoing pipe into a buffer. Each bulk transfer's endpoint and length are
 * logged, and releasing the interface closes the pipe, waits for the copy and queues the bytes in
 * printed. The tests register a device whose vendor interface comes before a printer-class one,
 * and check the endpoint used, the transfer sizes, the permission request and the case with no
 * device.
 */
package my.mivovan.kitchen

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers
import printerstub.PrinterStub

/** Robolectric's USB connection, read while the app writes: its bulk transfers fill a small pipe. */
@Implements(UsbDeviceConnection::class)
class DrainedUsbConnection : ShadowUsbDeviceConnection() {
    /**
     * Filled only by the reader thread and read only after join, once the thread has stopped.
     */
    private val received = ByteArrayOutputStream()
    private var reader: Thread? = null

    @Implementation
    override fun claimInterface(usbInterface: UsbInterface, force: Boolean): Boolean =
        super.claimInterface(usbInterface, force).also { reader = thread { outgoingDataStream.copyTo(received) } }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // Logged before the bytes enter the pipe, so each entry is one transfer as the app made
        // it.
        transfers += endpoint to length
        return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
    }

    /** Ends the pipe and waits for the reader, so that nothing written is lost, then releases. */
    @Implementation
    override fun releaseInterface(usbInterface: UsbInterface): Boolean {
        // The pipe is a private field of Robolectric's shadow, reached by name. Closing it lets
        // copyTo finish once the buffered bytes are read.
        ReflectionHelpers.getField<PipedOutputStream>(this, "outgoingDataPipedOutputStream").close()
        reader?.join()
        // Everything this connection received goes into printed as one entry.
        printed += received.toByteArray()
        return super.releaseInterface(usbInterface)
    }

    companion object {
        /**
         * Kept in the companion object so the tests can read what any connection saw. printed
         * blocks, so nextPrinted can wait for it. setUp clears both before each test.
         */
        val printed = LinkedBlockingQueue<ByteArray>()
        val transfers = mutableListOf<Pair<UsbEndpoint, Int>>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DrainedUsbConnection::class])
class UsbPrintingTest {
    private lateinit var activity: MainActivity
    private lateinit var usb: UsbManager
    /**
     * The printer interface's bulk OUT endpoint (address 0x02, direction bit clear). 0x81 on the
     * same interface is its IN endpoint.
     */
    private val printerOut = UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    // A vendor interface with a bulk OUT endpoint comes first: the printer-class one must win.
    private val vendorOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    /**
     * One configuration with interface 0 (vendor class, one bulk OUT) ahead of interface 1
     * (printer class, bulk IN and bulk OUT).
     */
    private val printer: UsbDevice = UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker", "Thermal printer", "1.0",
        arrayOf(UsbConfiguration(1, "printer", 0, 50).apply {
            setInterfaces(arrayOf(
                UsbInterface(0, 0, "vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0).apply { setEndpoints(arrayOf(vendorOut)) },
                UsbInterface(1, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply {
                    setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0), printerOut))
                }
            ))
        }),
        "0001", false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        // Gives back the same serial that the builder was given.
        override fun getSerial(packageName: String) = "0001"
    })

    @Before
    fun setUp() {
        DrainedUsbConnection.printed.clear()
        DrainedUsbConnection.transfers.clear()
        activity = startApp()
        // Saving with USB chosen needs no printer IP.
        activity.findViewById<View>(R.id.radioUsb).performClick()
        activity.findViewById<View>(R.id.saveSettingsBtn).performClick()
        usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * Waits up to 10 s for a released connection's bytes. The !! fails the test if none arrive.
     */
    private fun nextPrinted() = DrainedUsbConnection.printed.poll(10, TimeUnit.SECONDS)!!

    @Test
    fun testPrintGoesToPrinterInterfaceBulkOutAsFramedRaster() {
        // true gives the app permission for the device at once.
        shadowOf(usb).addOrUpdateUsbDevice(printer, true)
        activity.findViewById<View>(R.id.testPrintBtn).performClick()
        assertEquals("Print sent", awaitToast("Print"))

        assertFramedRaster(PrinterStub.parse(nextPrinted()))
        // === compares identity: every transfer must go to the printer interface's OUT endpoint,
        // never to the vendor one listed first.
        assertTrue(DrainedUsbConnection.transfers.all { it.first === printerOut })
    }

    @Test
    fun queuedPageTicketReachesUsbPrinter() {
        shadowOf(usb).addOrUpdateUsbDevice(printer, true)
        // The long line wraps into one strip of over 4096 bytes, which goes out in two transfers.
        val ticket = "Order 21\n" + "1x Teh Tarik, less sugar, no ice, extra cup for the child, ".repeat(2)
        val id = activity.printerBridge().queuePrintText(ticket)
        assertEquals("Print sent", awaitToast("Print"))
        assertEquals("sent", activity.printStatus(id))
        // USB must receive exactly the bytes that framed builds, as the network printer does.
        assertArrayEquals(framed(ticket + "\n\n\n"), nextPrinted())
        // No transfer is over 4096 bytes, and the large strip filled at least one transfer to
        // exactly 4096.
        assertTrue(DrainedUsbConnection.transfers.all { it.second <= 4096 })
        assertTrue(DrainedUsbConnection.transfers.any { it.second == 4096 })
    }

    @Test
    fun withoutPermissionJobAsksForItAndAnswerIsToasted() {
        // false adds the device without permission.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false)
        activity.findViewById<View>(R.id.testPrintBtn).performClick()
        // The job fails straight away, and nothing reaches a connection.
        assertEquals("Print failed: Allow USB permission, then use Reprint", awaitToast("Print"))
        assertTrue(DrainedUsbConnection.printed.isEmpty())

        // A broadcast with the app's permission action, limited to its own package and carrying
        // the device. The two copies below add the grant flag as true, then false.
        val answer = Intent("my.mivovan.kitchen.USB_PERMISSION").setPackage(activity.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, printer)
        activity.sendBroadcast(Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        assertEquals("USB Permission granted. You can print now.", awaitToast("USB"))
        activity.sendBroadcast(Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertEquals("USB Permission denied.", awaitToast("USB"))
    }

    @Test
    fun withNoDeviceJobFails() {
        // No device is added in this test, so the print finds no USB printer.
        activity.printerBridge().printText("Order 22")
        assertEquals("Print failed: No USB printer found", awaitToast("Print"))
    }
}
