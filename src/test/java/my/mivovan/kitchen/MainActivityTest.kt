/*
 * Robolectric tests of what MainActivity does around its page, each starting the app through
 * startApp. They cover the first start (screen kept on, a foreground BackgroundService, settings
 * open and no page loaded) and a later start that reuses saved settings. They also cover the
 * checks Save makes, the connection type toggle, Cancel, the home and sleep buttons, and the back
 * key. Saved values go to the SharedPreferences file mivovan_device_settings, which Robolectric
 * empties between tests, so every test begins as a first start.
 */
package my.mivovan.kitchen

import android.app.Notification
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The URL the site field shows before anything is saved. Saving without changing the field
     * stores it as the home page.
     */
    private val defaultUrl = "https://shop01.example/kitchen/index.php"

    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun MainActivity.text(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * lastLoadedUrl stays null until the WebView is asked to load something, which is how the
     * first-start test shows that no page was opened.
     */
    private fun MainActivity.loadedUrl() = shadowOf(findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun firstStartKeepsScreenOnStartsForegroundServiceAndShowsSettings() {
        val activity = startApp()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // nextStartedService takes the earliest service start the app made, so this is the first
        // service it launched.
        val serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(BackgroundService::class.java.name, serviceIntent.component!!.className)
        // Robolectric records started services without running them, so the test builds the
        // service from the same intent and runs onCreate and onStartCommand to get its foreground
        // notification.
        val service = Robolectric.buildService(BackgroundService::class.java, serviceIntent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("mivoVan Kitchen is running", notification.extras.getString(Notification.EXTRA_TITLE))
        // Tapping the notification must bring back MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        assertTrue(activity.visible(R.id.settingsPanel))
        assertEquals(defaultUrl, activity.findViewById<EditText>(R.id.siteUrlInput).text.toString())
        assertTrue(activity.visible(R.id.networkSettings))
        assertEquals(null, activity.loadedUrl())
    }

    @Test
    fun laterStartLoadsSavedPageWithSavedSettings() {
        // The first instance saves a URL, USB and speed index 1. The second startApp reads the
        // same preferences.
        startApp().apply {
            text(R.id.siteUrlInput, "http://kitchen.example/orders")
            click(R.id.radioUsb)
            findViewById<Spinner>(R.id.printSpeedSpinner).setSelection(1)
            click(R.id.saveSettingsBtn)
        }

        val activity = startApp()
        // With a saved URL, a later start keeps settings closed and loads that URL. USB also keeps
        // the printer IP field hidden.
        assertFalse(activity.visible(R.id.settingsPanel))
        assertEquals("http://kitchen.example/orders", activity.loadedUrl())
        assertFalse(activity.visible(R.id.networkSettings))
        assertEquals(1, activity.findViewById<Spinner>(R.id.printSpeedSpinner).selectedItemPosition)
    }

    @Test
    fun saveRefusesBadInputThenStoresAndLoadsPage() {
        val activity = startApp()
        // Whitespace alone counts as no URL. The sequence shows that the URL checks come before
        // the printer IP check, and that each refusal leaves the panel open.
        activity.text(R.id.siteUrlInput, " ")
        activity.click(R.id.saveSettingsBtn)
        assertEquals("Please enter page URL", awaitToast(""))
        activity.text(R.id.siteUrlInput, "shop01.example/kitchen")
        activity.click(R.id.saveSettingsBtn)
        assertEquals("URL must start with http:// or https://", awaitToast(""))
        activity.text(R.id.siteUrlInput, defaultUrl)
        activity.click(R.id.saveSettingsBtn)
        // The printer IP is required because the connection type is network until USB is picked;
        // the saved connection_type below confirms this.
        assertEquals("Please enter printer IP", awaitToast(""))
        assertTrue(activity.visible(R.id.settingsPanel))

        activity.text(R.id.printerIpInput, "127.0.0.1")
        activity.findViewById<Spinner>(R.id.printSpeedSpinner).setSelection(2)
        activity.click(R.id.saveSettingsBtn)
        assertEquals("Settings saved", awaitToast(""))
        assertFalse(activity.visible(R.id.settingsPanel))
        assertEquals(defaultUrl, activity.loadedUrl())
        // Mode 0 is MODE_PRIVATE; the keys are the ones Save writes.
        val prefs = activity.getSharedPreferences("mivovan_device_settings", 0)
        assertEquals("127.0.0.1", prefs.getString("printer_ip", null))
        assertEquals("network", prefs.getString("connection_type", null))
        // The speed is stored as the spinner's position, not as a value.
        assertEquals(2, prefs.getInt("print_speed_index", -1))
    }

    @Test
    fun connectionTypeSwitchesPrinterIpField() {
        val activity = startApp()
        activity.click(R.id.radioUsb)
        assertFalse(activity.visible(R.id.networkSettings))
        activity.click(R.id.radioNetwork)
        assertTrue(activity.visible(R.id.networkSettings))
    }

    @Test
    fun settingsButtonOpensAtSavedSpeedAndCancelCloses() {
        val activity = startApp()
        val speed = activity.findViewById<Spinner>(R.id.printSpeedSpinner)
        activity.text(R.id.printerIpInput, "127.0.0.1")
        speed.setSelection(1)
        activity.click(R.id.saveSettingsBtn)

        // Reopening settings and changing the spinner to 2, then cancelling, must leave the saved
        // index 1 in place, as the final check shows.
        activity.click(R.id.settingsBtn)
        speed.setSelection(2)
        activity.click(R.id.cancelSettingsBtn)
        assertFalse(activity.visible(R.id.settingsPanel))
        activity.click(R.id.settingsBtn)
        assertTrue(activity.visible(R.id.settingsPanel))
        assertEquals(1, speed.selectedItemPosition)
    }

    @Test
    fun homeButtonLoadsSavedPageOrAsksForOne() {
        val activity = startApp()
        // With no saved URL, the home button toasts and reopens the settings panel instead of
        // loading anything.
        activity.click(R.id.cancelSettingsBtn)
        activity.click(R.id.homePageBtn)
        assertEquals("Please set page URL first", awaitToast(""))
        assertTrue(activity.visible(R.id.settingsPanel))

        // The default URL is saved with an IP. The test then leaves it for another page, and home
        // must reload the saved URL and close the panel that settingsBtn opened.
        activity.text(R.id.printerIpInput, "127.0.0.1")
        activity.click(R.id.saveSettingsBtn)
        activity.click(R.id.settingsBtn)
        activity.findViewById<WebView>(R.id.webView).loadUrl("https://shop01.example/kitchen/other.php")
        activity.click(R.id.homePageBtn)
        assertFalse(activity.visible(R.id.settingsPanel))
        assertEquals(defaultUrl, activity.loadedUrl())
    }

    @Test
    fun sleepCoversAndDimsScreenUntilDoubleTap() {
        val activity = startApp()
        activity.click(R.id.sleepBtn)
        val overlay = activity.findViewById<View>(R.id.blackOverlay)
        assertEquals(View.VISIBLE, overlay.visibility)
        // Sleep sets the window brightness to 0.01. Waking restores BRIGHTNESS_OVERRIDE_NONE,
        // which hands brightness back to the system setting.
        assertEquals(0.01f, activity.window.attributes.screenBrightness)

        val start = android.os.SystemClock.uptimeMillis()
        // A single tap (down, then up 50 ms later) leaves the overlay up. A second down at +150 ms
        // counts as the double tap that removes it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        overlay.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(View.VISIBLE, overlay.visibility)
        overlay.dispatchTouchEvent(MotionEvent.obtain(start + 150, start + 150, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(View.GONE, overlay.visibility)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
    }

    @Test
    @Suppress("DEPRECATION")
    fun backClosesSettingsThenGoesBackInPage() {
        val activity = startApp()
        // Settings are open from the first start, so the first back only closes them and the
        // activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.visible(R.id.settingsPanel))
        val page = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // setCanGoBack decides whether the WebView reports history. With history, back calls
        // goBack once; without it, back finishes the activity.
        page.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        page.setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
