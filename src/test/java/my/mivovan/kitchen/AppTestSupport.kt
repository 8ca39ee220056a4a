/*
 * Helpers shared by the Robolectric tests. startApp launches the launcher activity from the
 * manifest, and the MainActivity extensions reach the WebView's AndroidPrinter object and the
 * status of a queued job. awaitToast runs the main looper until a matching toast shows, then
 * clears toasts, so the next call waits for a new one. framed, assertFramedRaster and stripHeights
 * build or inspect ESC/POS bytes in the layout that PrinterStub parses.
 */
package my.mivovan.kitchen

import android.os.Looper
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import printerstub.PrinterStub
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the app as Android does: the launcher activity that the manifest names, with its launch intent. */
fun startApp(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the package declares no launcher activity.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup() takes the activity through create, start and resume, so its views exist before any
    // helper uses them.
    return Robolectric.buildActivity(launcher, intent).setup().get()
}

/** The object that the page reaches as window.AndroidPrinter. */
fun MainActivity.printerBridge(): MainActivity.AndroidPrinterBridge =
    shadowOf(findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidPrinter") as MainActivity.AndroidPrinterBridge

/** The status that the page reads for a queued job. */
fun MainActivity.printStatus(id: String): String =
    JSONObject(printerBridge().getPrintJobStatus(id)).getString("status")

/** Runs the main looper until the latest toast starts with [prefix], returns it and clears the toasts. */
fun awaitToast(prefix: String): String {
    val end = System.currentTimeMillis() + 15_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        val toast = ShadowToast.getTextOfLatestToast()
        // An empty prefix matches any toast, so callers can compare the whole text.
        if (toast != null && toast.startsWith(prefix)) {
            ShadowToast.reset()
            return toast
        }
        if (System.currentTimeMillis() > end) fail("no toast \"$prefix\"; the latest was \"$toast\"")
        Thread.sleep(10)
    }
}

/** What the app sends for a text ticket: initialise, the text as raster, feed and cut. */
fun framed(text: String): ByteArray = ByteArrayOutputStream().apply {
    write(byteArrayOf(0x1B, 0x40))
    PrinterText.write(this, text)
    write(byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 0))
}.toByteArray()

/** Checks that a printed job is a framed ticket of raster 384 px wide. */
fun assertFramedRaster(job: PrinterStub.Job) {
    assertEquals(listOf(0x1B, 0x40), job.raw.take(2).map { it.toInt() })
    assertEquals(listOf(0x1B, 0x64, 3, 0x1D, 0x56, 0), job.raw.takeLast(6).map { it.toInt() })
    assertEquals(384, job.image.width)
}

/** The heights of the GS v 0 strips in [data], which holds nothing else. */
fun stripHeights(data: ByteArray): List<Int> {
    val heights = mutableListOf<Int>()
    var at = 0
    while (at < data.size) {
        // Each strip is GS v 0 m, then bytes per row at offsets 4-5 and rows at offsets 6-7, both
        // low byte first. For example, 48, 0 and 128, 0 give 48 bytes per row (384 px) and 128
        // rows, so the next strip starts 8 + 6144 bytes later.
        val bytesPerRow = (data[at + 4].toInt() and 0xff) or (data[at + 5].toInt() and 0xff shl 8)
        val height = (data[at + 6].toInt() and 0xff) or (data[at + 7].toInt() and 0xff shl 8)
        heights += height
        at += 8 + bytesPerRow * height
    }
    return heights
}
