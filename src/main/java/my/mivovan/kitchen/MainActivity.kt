/*
 * Shows a kitchen web page in a full-screen WebView and turns print requests from a settings panel
 * and from the page's JavaScript into ESC/POS jobs for a network or USB receipt printer. Page URL,
 * printer IP, connection type and speed index live in one SharedPreferences file; the panel writes
 * them, and the page-driven print paths reread them on every call, so those jobs use whatever was
 * last saved. Every print goes through enqueuePrint onto a PrintJobQueue shared by the whole
 * process, where the job opens either a NetworkPrinterTransport stream or a USB bulk stream and
 * hands it to writeReceipt. USB permission is granted asynchronously through usbReceiver, so a job
 * started without it fails and has to be sent again. A black overlay with a dimmed backlight
 * serves as a sleep mode, left by a double tap.
 */
package my.mivovan.kitchen

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * The view fields are lateinit and only usable after onCreate has run findViewById; onBackPressed
 * checks webView with isInitialized before touching it.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var settingsPanel: View
    private lateinit var siteUrlInput: EditText
    private lateinit var printerIpInput: EditText
    private lateinit var networkSettingsLayout: View
    private lateinit var connectionTypeGroup: RadioGroup
    private lateinit var blackOverlay: View
    private lateinit var printSpeedSpinner: Spinner
    /**
     * Assigned in onCreate; writeToUsbPrinter throws an IOException if it is still null, so the
     * failure reaches the job's error toast.
     */
    private var usbManager: UsbManager? = null

    /**
     * The spinner position indexes this array, and the chosen value is passed as the delay
     * argument of NetworkPrinterTransport.send. Only network jobs use it, not USB ones.
     */
    private val speedDelays = longArrayOf(30, 10, 0)
    /**
     * Clamps the stored index so a stale or out-of-range value cannot overflow the array: a stored
     * 5 becomes 2, which gives a delay of 0, and a stored -1 becomes 0, which gives 30.
     */
    private fun savedSpeedIndex(): Int =
        getSharedPreferences(prefsName, MODE_PRIVATE).getInt(printSpeedKey, 0).coerceIn(0, speedDelays.lastIndex)
    private fun savedPrintDelay(): Long = speedDelays[savedSpeedIndex()]

    private lateinit var gestureDetector: GestureDetector

    /**
     * All keys point into the single prefsName file, which both the UI handlers and the JavaScript
     * bridge read.
     */
    private val printSpeedKey = "print_speed_index"
    private val printerPort = 9100
    private val prefsName = "mivovan_device_settings"
    private val siteUrlKey = "site_url"
    private val printerIpKey = "printer_ip"
    private val connectionTypeKey = "connection_type"
    private val actionUsbPermission = "my.mivovan.kitchen.USB_PERMISSION"
    /**
     * Receives the result of the permission request made in writeToUsbPrinter. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (actionUsbPermission == intent.action) {
                // This lock is the receiver object itself, not the activity.
                synchronized(this) {
                    // From Tiramisu onward the typed getParcelableExtra is used; older releases
                    // only have the untyped, deprecated form.
                    val usbDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    }
                    // A grant does not resume the failed job; the toast tells the user to print
                    // again. If no device came with the intent, a grant shows nothing.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        usbDevice?.let { toast("USB Permission granted. You can print now.") }
                    } else {
                        toast("USB Permission denied.")
                    }
                }
            }
        }
    }
    /**
     * Only fills the input box. It is not saved until Save is pressed, so on a first start the
     * saved URL is still empty and the settings panel opens.
     */
    private val defaultSiteUrl = "https://shop01.example/kitchen/index.php"
    private val defaultPrinterIp = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the kitchen display from timing out while the activity is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        startBackgroundService()

        printSpeedSpinner = findViewById(R.id.printSpeedSpinner)
        // Sets the spinner from the saved index, so its position matches the delay that print jobs
        // read.
        printSpeedSpinner.setSelection(savedSpeedIndex())

        webView = findViewById(R.id.webView)
        settingsPanel = findViewById(R.id.settingsPanel)
        siteUrlInput = findViewById(R.id.siteUrlInput)
        printerIpInput = findViewById(R.id.printerIpInput)
        networkSettingsLayout = findViewById(R.id.networkSettings)
        connectionTypeGroup = findViewById(R.id.connectionTypeGroup)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager

        val homePageBtn: Button = findViewById(R.id.homePageBtn)
        val settingsBtn: Button = findViewById(R.id.settingsBtn)
        val testPrintBtn: Button = findViewById(R.id.testPrintBtn)
        val saveSettingsBtn: Button = findViewById(R.id.saveSettingsBtn)
        val cancelSettingsBtn: Button = findViewById(R.id.cancelSettingsBtn)
        val sleepBtn: Button = findViewById(R.id.sleepBtn)
        blackOverlay = findViewById(R.id.blackOverlay)

        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        val savedSiteUrl = prefs.getString(siteUrlKey, "").orEmpty()
        val savedPrinterIp = prefs.getString(printerIpKey, "").orEmpty()
        // Any stored value other than "usb", including a missing one, is treated as network.
        val savedConnectionType = prefs.getString(connectionTypeKey, "network").orEmpty()

        siteUrlInput.setText(if (savedSiteUrl.isNotEmpty()) savedSiteUrl else defaultSiteUrl)
        printerIpInput.setText(if (savedPrinterIp.isNotEmpty()) savedPrinterIp else defaultPrinterIp)
        
        if (savedConnectionType == "usb") {
            connectionTypeGroup.check(R.id.radioUsb)
            networkSettingsLayout.visibility = View.GONE
        } else {
            connectionTypeGroup.check(R.id.radioNetwork)
            networkSettingsLayout.visibility = View.VISIBLE
        }

        // Only toggles whether the IP field shows; nothing is stored until Save or Test Print is
        // pressed.
        connectionTypeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.radioUsb) {
                networkSettingsLayout.visibility = View.GONE
            } else {
                networkSettingsLayout.visibility = View.VISIBLE
            }
        }

        // On Tiramisu and later the receiver is registered as not exported, which is why the
        // permission PendingIntent names this package explicitly.
        val filter = IntentFilter(actionUsbPermission)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }

        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // The page's scripts see these methods as the object AndroidPrinter. WebView calls them on
        // a background thread, not the UI thread, which is why the bridge wraps its toasts in
        // runOnUiThread.
        webView.addJavascriptInterface(AndroidPrinterBridge(), "AndroidPrinter")

        settingsBtn.setOnClickListener { showSettings() }
        cancelSettingsBtn.setOnClickListener { hideSettings() }
        sleepBtn.setOnClickListener { enterSleepMode() }

        // A double tap on the overlay is the only gesture that leaves sleep mode.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                exitSleepMode()
                return true
            }
        })

        // Returning true consumes every touch, so nothing reaches the page underneath while it
        // sleeps. A single tap still goes through performClick on ACTION_DOWN, but only a double
        // tap wakes the screen.
        blackOverlay.setOnTouchListener { v, event ->
            gestureDetector.onTouchEvent(event)
            if (event.action == MotionEvent.ACTION_DOWN) {
                v.performClick()
            }
            true
        }

        homePageBtn.setOnClickListener {
            // Uses the saved URL, not the text in the input box, so an unsaved edit is ignored
            // here.
            val savedUrl = prefs.getString(siteUrlKey, "").orEmpty()
            if (savedUrl.isEmpty()) {
                showSettings()
                toast("Please set page URL first")
            } else {
                hideSettings()
                webView.loadUrl(savedUrl)
            }
        }

        testPrintBtn.setOnClickListener {
            val ip = printerIpInput.text.toString().trim()
            val type = if (connectionTypeGroup.checkedRadioButtonId == R.id.radioUsb) "usb" else "network"
            if (type == "network" && ip.isEmpty()) {
                toast("Please enter printer IP")
            } else {
                // The settings are stored before printing because printTestTicket reads the
                // connection type from preferences. apply updates the in-memory values at once, so
                // that read already sees the new type. The site URL is not saved here.
                prefs.edit()
                    .putString(printerIpKey, ip)
                    .putString(connectionTypeKey, type)
                    .putInt(printSpeedKey, printSpeedSpinner.selectedItemPosition)
                    .apply()
                printTestTicket(ip)
            }
        }

        saveSettingsBtn.setOnClickListener {
            val siteUrl = siteUrlInput.text.toString().trim()
            val printerIp = printerIpInput.text.toString().trim()
            val connectionType = if (connectionTypeGroup.checkedRadioButtonId == R.id.radioUsb) "usb" else "network"

            // The checks run in order and stop at the first failure: empty URL, then scheme, then
            // missing IP, which is only required for network printing.
            if (siteUrl.isEmpty()) {
                toast("Please enter page URL")
            } else if (!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://")) {
                toast("URL must start with http:// or https://")
            } else if (connectionType == "network" && printerIp.isEmpty()) {
                toast("Please enter printer IP")
            } else {
                // All four values go into one editor, so either all of them are stored or none.
                prefs.edit()
                    .putInt(printSpeedKey, printSpeedSpinner.selectedItemPosition)
                    .putString(siteUrlKey, siteUrl)
                    .putString(printerIpKey, printerIp)
                    .putString(connectionTypeKey, connectionType)
                    .apply()
                toast("Settings saved")
                hideSettings()
                webView.loadUrl(siteUrl)
            }
        }

        // The startup choice rests on the saved value, not on the default shown in the field.
        if (savedSiteUrl.isEmpty()) {
            showSettings()
        } else {
            webView.loadUrl(savedSiteUrl)
        }
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver call in onCreate; leaving it out would leak the
        // receiver.
        unregisterReceiver(usbReceiver)
        super.onDestroy()
    }

    private fun showSettings() {
        // Resetting the spinner from preferences throws away speed changes that were never saved.
        printSpeedSpinner.setSelection(savedSpeedIndex())
        settingsPanel.visibility = View.VISIBLE
    }

    private fun hideSettings() {
        settingsPanel.visibility = View.GONE
    }

    private fun enterSleepMode() {
        blackOverlay.visibility = View.VISIBLE
        // Sets the backlight nearly to zero for this window only; together with the overlay and
        // hidden system bars the screen looks off while staying awake.
        setScreenBrightness(0.01f)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun exitSleepMode() {
        blackOverlay.visibility = View.GONE
        // BRIGHTNESS_OVERRIDE_NONE gives brightness control back to the system setting.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Window attributes only take effect when they are assigned back; editing the returned object
     * alone does nothing.
     */
    private fun setScreenBrightness(brightness: Float) {
        val layoutParams = window.attributes
        layoutParams.screenBrightness = brightness
        window.attributes = layoutParams
    }

    private fun startBackgroundService() {
        val serviceIntent = Intent(this, BackgroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the service is started as a foreground service, which requires it to
            // call startForeground soon after it starts.
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    private fun getSavedPrinterIp(): String {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        return prefs.getString(printerIpKey, "").orEmpty()
    }

    private fun getSavedConnectionType(): String {
        val prefs = getSharedPreferences(prefsName, MODE_PRIVATE)
        return prefs.getString(connectionTypeKey, "network").orEmpty()
    }

    private fun printTestTicket(ip: String) {
        val builder = StringBuilder()
        builder.append("mivoVan Print Test\n")
        builder.append("")
        // The connection type comes from preferences while the IP comes from the argument, so
        // callers must save the type before calling.
        if (getSavedConnectionType() == "usb") {
            builder.append("Connection: USB Wired\n")
        } else {
            builder.append("Printer IP: $ip\n")
            builder.append("Port: $printerPort\n")
        }
        builder.append("\n")
        builder.append("Android APK print is working.\n")
        builder.append("中文打印测试：你好，世界！\n")
        builder.append("繁體中文：廚房訂單\n")
        builder.append("鸡饭 Chicken Rice x2\n")
        builder.append("CARLSBERG x1\n")
        builder.append("CARLSBERG SMOOTH [5BOTTLE] x1\n")
        builder.append("\n\n\n")

        val ticket = builder.toString()
        // Preferences are read a second time here; both reads agree unless the type is saved again
        // in between.
        if (getSavedConnectionType() == "usb") {
            sendToUsbPrinter(ticket)
        } else {
            sendToPrinter(ip, ticket)
        }
    }

    /**
     * Wraps an action as a queue job and returns the string from submit. The completion callback
     * may run off the UI thread, so the toast is posted back to it. A null error means success.
     * Only queuePrintText asks for tracked jobs.
     */
    private fun enqueuePrint(tracked: Boolean = false, action: () -> Unit): String =
        printQueue.submit(tracked, action) { error ->
            runOnUiThread { toast(if (error == null) "Print sent" else "Print failed: ${error.message}") }
        }

    private fun writeReceipt(
        output: OutputStream,
        text: String,
        binaryData: ByteArray? = null
    ) {
        // ESC @ initialises the printer; after the ticket ESC d 3 feeds three lines and GS V 0 cuts.
        output.write(byteArrayOf(0x1B, 0x40))
        // Prebuilt bytes, such as a QR ticket, are written as they are; otherwise the text is
        // encoded by PrinterText. The feed and cut are added in both cases.
        binaryData?.let(output::write) ?: PrinterText.write(output, text)
        output.write(byteArrayOf(0x1B, 0x64, 3))
        output.write(byteArrayOf(0x1D, 0x56, 0))
        // flush pushes buffered bytes out before the transport or the USB connection is closed.
        output.flush()
    }

    private fun sendToPrinter(ip: String, text: String) {
        enqueuePrint {
            NetworkPrinterTransport.send(ip, printerPort, savedPrintDelay()) { stream ->
                writeReceipt(stream, text)
            }
        }
    }

    private fun sendToUsbPrinter(text: String) {
        enqueuePrint { writeToUsbPrinter(text) }
    }

    private fun writeToUsbPrinter(text: String, binaryData: ByteArray? = null) {
        // Runs inside a queued job, so each exception thrown here becomes a "Print failed" toast.
        val manager = usbManager ?: throw IOException("USB service unavailable")
        // Every interface that has a bulk OUT endpoint is a candidate.
        val candidates = manager.deviceList.values.flatMap { device ->
            (0 until device.interfaceCount).mapNotNull { index ->
                val usbInterface = device.getInterface(index)
                (0 until usbInterface.endpointCount)
                    .map { usbInterface.getEndpoint(it) }
                    .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                    ?.let { Triple(device, usbInterface, it) }
            }
        }
        // An interface of the printer class is preferred. Otherwise the first device with any bulk
        // OUT endpoint is used, so another attached bulk device may be picked if no printer-class
        // interface exists.
        val (device, usbInterface, endpointOut) =
            candidates.firstOrNull { it.second.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
                ?: candidates.firstOrNull() ?: throw IOException("No USB printer found")

        // Without permission the job asks for it and then fails on purpose; the grant arrives
        // later at usbReceiver and the print has to be sent again.
        if (!manager.hasPermission(device)) {
            // From Android S the intent must be mutable, because the system fills in the device
            // and the grant flag. setPackage lets the broadcast reach the non-exported receiver.
            val permissionIntent = PendingIntent.getBroadcast(
                this, 0, Intent(actionUsbPermission).setPackage(packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            manager.requestPermission(device, permissionIntent)
            throw IOException("Allow USB permission, then use Reprint")
        }
        val connection = manager.openDevice(device) ?: throw IOException("Cannot open USB printer")
        var claimed = false
        try {
            // With force set to true, a kernel driver bound to the interface is detached first.
            claimed = connection.claimInterface(usbInterface, true)
            if (!claimed) throw IOException("USB printer interface is busy")
            val output = object : OutputStream() {
                // The single-byte write goes through the array path so that all output uses the
                // same chunked transfer.
                override fun write(value: Int) = write(byteArrayOf(value.toByte()), 0, 1)
                override fun write(data: ByteArray, offset: Int, length: Int) {
                    var sent = 0
                    while (sent < length) {
                        // Sends at most 4096 bytes per call with a 5000 ms timeout and loops,
                        // because bulkTransfer can accept fewer bytes than asked. Example: 10000
                        // bytes go out as 4096, 4096 and 1808.
                        val count = connection.bulkTransfer(
                            endpointOut, data, offset + sent, minOf(4096, length - sent), 5000
                        )
                        if (count <= 0) throw IOException("USB printer transfer failed")
                        sent += count
                    }
                }
            }
            writeReceipt(output, text, binaryData)
        } finally {
            // The interface is released only if it was claimed, but the connection is always
            // closed, even when claiming or a transfer fails.
            if (claimed) connection.releaseInterface(usbInterface)
            connection.close()
        }
    }

    /**
     * Builds a complete centred ticket with shop name, table name, QR symbol and link as raw
     * bytes. writeReceipt then frames these bytes with another initialise, a feed and a cut.
     */
    private fun buildQrTicket(shopName: String, tableName: String, qrLink: String): ByteArray {
        val bos = ByteArrayOutputStream()
        // Initialise (ESC @) and centre (ESC a 1).
        bos.write(byteArrayOf(0x1B, 0x40))
        bos.write(byteArrayOf(0x1B, 0x61, 1))
        PrinterText.write(bos, "$shopName\n", true)
        bos.write("".toByteArray(Charsets.UTF_8))
        bos.write("Scan QR to Order\n".toByteArray(Charsets.UTF_8))
        bos.write(byteArrayOf())
        PrinterText.write(bos, "$tableName\n", true, true)
        bos.write(byteArrayOf())
        bos.write("\n".toByteArray(Charsets.UTF_8))

        val qrData = qrLink.toByteArray(Charsets.UTF_8)
        // GS ( k functions 165, 167 and 169: QR model 2, module size 6, error correction level M.
        bos.write(byteArrayOf(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x32, 0))
        bos.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, 6))
        bos.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x31))
        // The check runs after the setup commands are written, but the exception drops the whole
        // buffer, so nothing is printed. Inside a job it becomes the "Print failed: QR link is too
        // long" toast.
        if (qrData.size > 65532) {
            throw IllegalArgumentException("QR link is too long")
        }
        // ESC/POS GS ( k: store QR data, length = data + 3 header bytes
        val len = qrData.size + 3
        val pL = (len % 256).toByte()
        val pH = (len / 256).toByte()
        bos.write(byteArrayOf(0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30))
        bos.write(qrData)
        // GS ( k function 181 prints the stored symbol.
        bos.write(byteArrayOf(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30))
        bos.write("\n".toByteArray(Charsets.UTF_8))

        bos.write(byteArrayOf())
        // The link is printed as text under the symbol.
        PrinterText.write(bos, qrLink, true)
        bos.write("".toByteArray(Charsets.UTF_8))
        bos.write("Thank you.\n".toByteArray(Charsets.UTF_8))
        return bos.toByteArray()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes the settings panel, then moves back through the page's history, and
        // only then leaves the activity.
        if (settingsPanel.visibility == View.VISIBLE) {
            hideSettings()
            return
        }
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    inner class AndroidPrinterBridge {
        @JavascriptInterface
        fun queuePrintText(text: String): String {
            if (text.isBlank()) throw IllegalArgumentException("Empty print ticket")
            val type = getSavedConnectionType()
            val ip = getSavedPrinterIp()
            if (type != "usb" && ip.isBlank()) throw IllegalArgumentException("Printer IP not set")
            // This is the only tracked job; the string returned to the page can later be passed to
            // getPrintJobStatus.
            return enqueuePrint(tracked = true) {
                if (type == "usb") {
                    writeToUsbPrinter(text + "\n\n\n")
                } else {
                    NetworkPrinterTransport.send(ip, printerPort, savedPrintDelay()) { stream ->
                        writeReceipt(stream, text + "\n\n\n")
                    }
                }
            }
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun getPrintJobStatus(jobId: String): String = JSONObject()
            .put("status", printQueue.status(jobId))
            .toString()

        @JavascriptInterface
        fun testPrintFromWeb() {
            val ip = getSavedPrinterIp()
            if (getSavedConnectionType() != "usb" && ip.isEmpty()) {
                runOnUiThread { toast("Printer IP not set") }
                return
            }
            printTestTicket(ip)
        }

        @JavascriptInterface
        fun printText(text: String) {
            val ip = getSavedPrinterIp()
            val type = getSavedConnectionType()
            if (type == "network" && ip.isEmpty()) {
                runOnUiThread { toast("Printer IP not set") }
                return
            }
            runOnUiThread { toast("Webpage print received") }
            if (type == "usb") {
                sendToUsbPrinter(text + "\n\n\n")
            } else {
                sendToPrinter(ip, text + "\n\n\n")
            }
        }

        @JavascriptInterface
        fun printQrTicket(shopName: String, tableName: String, qrLink: String) {
            val ip = getSavedPrinterIp()
            val type = getSavedConnectionType()
            if (type != "usb" && ip.isBlank()) {
                runOnUiThread { toast("Printer IP not set") }
                return
            }
            enqueuePrint {
                val data = buildQrTicket(shopName, tableName, qrLink)
                if (type == "usb") {
                    writeToUsbPrinter("", data)
                } else {
                    NetworkPrinterTransport.send(ip, printerPort, savedPrintDelay()) { stream ->
                        writeReceipt(stream, "", data)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so one queue is shared by every instance of this activity and
         * outlives a single one.
         */
        private val printQueue = PrintJobQueue()
    }
}
