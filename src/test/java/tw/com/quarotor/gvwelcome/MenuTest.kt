/*
 * Drives MenuActivity, built fresh before each test, against the server that App starts, through
 * TestClient connections. A client pairs and sends requests, and then the test runs the main
 * looper with idleUntil until the menu shows the effect. The server's work reaches the menu as
 * posts to the main looper, so view checks wait for idleUntil or an explicit idle. Tests that
 * change the default time zone or locale restore it in finally, since those defaults outlive a
 * single test.
 */
package tw.com.quarotor.gvwelcome

import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tw.com.quarotor.gvwelcome.main.MainActivity
import tw.com.quarotor.gvwelcome.menu.MenuActivity
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MenuTest : AppTestSupport() {

    private lateinit var controller: ActivityController<MenuActivity>
    private val menu get() = controller.get()

    @Before
    fun openMenu() {
        controller = Robolectric.buildActivity(MenuActivity::class.java).setup()
    }

    private fun text(id: Int) = menu.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = menu.findViewById<View>(id).visibility == View.VISIBLE
    private fun button(id: Int) = menu.findViewById<Button>(id)

    @Test
    fun pairingTurnsMenuPaired() {
        assertEquals(App.pref.authCode, text(R.id.tv_auth_code_value))
        // While unpaired, the welcome button is off; the pairing below is what turns it on.
        assertFalse(button(R.id.btn_welcome).isEnabled)

        pairedClient("front desk")

        idleUntil("the welcome button is enabled") { button(R.id.btn_welcome).isEnabled }
        assertEquals("front desk", text(R.id.tv_fr_name))
        // The address shown is the client's address as the server sees it, and TestClient always
        // dials 127.0.0.1.
        assertEquals("127.0.0.1", text(R.id.tv_fr_ip))
    }

    @Test
    fun updateTimeShowsDateInChosenFormatAndShiftedTime() {
        val client = pairedClient()
        client.request(updateBg(dateFormat = 2))
        // The background goes first because it is what makes the menu ask for the welcome screen;
        // taking the started intent here leaves none queued for later checks.
        idleUntil("the welcome screen is asked for") { shadowOf(menu).nextStartedActivity != null }

        // The device's own zone plays no part: the client sends its difference to UTC.
        val zone = TimeZone.getDefault()
        // This zone is far from both UTC and UTC+8: if the device zone leaked in, 22:13 UTC would
        // read 17:13 rather than 06:13.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))
        try {
            // 480 minutes adds 28800 seconds, so 1700000000 becomes 1700028800 before it is
            // formatted in UTC; dateFormat 2 lays the date out as month-day-year.
            client.request(updateTime(TIMESTAMP, timeDiffMin = 480))

            idleUntil("the date is shown") { shown(R.id.tv_date) }
            // 2023-11-14 22:13 UTC is 2023-11-15 06:13 at UTC+8.
            assertEquals("11-15-2023", text(R.id.tv_date))
            assertEquals("06:13", text(R.id.tv_time))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun updateBgIsKeptAndOpensWelcomeScreenWithItsLayout() {
        pairedClient().request(updateBg(layoutStyle = 3, addr = "192.0.2.7"))

        // Peeking leaves the intent queued, so the next line can still take it and inspect it.
        idleUntil("the welcome screen is asked for") { shadowOf(menu).peekNextStartedActivity() != null }
        val intent = shadowOf(menu).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // layoutStyle 3 picks the portrait layout.
        assertEquals(R.layout.activity_main_portrait, intent.getIntExtra(MainActivity.BUNDLE_KEY_LAYOUT_RES_ID, 0))
        val kept = App.pref.lastBgInfo!!
        // The background is read back from App.pref: style 3 becomes VERTICAL_16_9_LIVE and the
        // addr field becomes live.ip.
        assertEquals(UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.VERTICAL_16_9_LIVE, kept.bgInfo.layoutStyle)
        assertEquals("192.0.2.7", kept.bgInfo.live.ip)

        // The menu rebuilt, or come back to, does not open it again for the same background.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // The rebuilt menu has started nothing, so the background that was already handled is not
        // delivered a second time.
        assertNull(shadowOf(menu).nextStartedActivity)
    }

    @Test
    fun welcomeLayoutFollowsEachLayoutStyle() {
        val client = pairedClient()
        // Styles 1 and 4 share the landscape layout, and only 3 maps to portrait.
        val layouts = mapOf(1 to R.layout.activity_main, 3 to R.layout.activity_main_portrait, 4 to R.layout.activity_main)
        for ((style, layout) in layouts) {
            client.request(updateBg(layoutStyle = style))
            idleUntil("the welcome screen is asked for with style $style") {
                shadowOf(menu).peekNextStartedActivity() != null
            }
            // Taking the intent in each round empties the queue, so the next peek waits for the
            // start that the next style causes.
            assertEquals(layout, shadowOf(menu).nextStartedActivity.getIntExtra(MainActivity.BUNDLE_KEY_LAYOUT_RES_ID, 0))
        }
    }

    @Test
    fun rebuiltMenuShowsIpInLatinDigitsAndKeepsOneNetworkCallback() {
        val locale = Locale.getDefault()
        // Persian formats numbers with its own digits by default, so an address formatted with the
        // locale would fail the Latin-digit pattern below.
        Locale.setDefault(Locale("fa"))
        try {
            controller.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(text(R.id.tv_ip), text(R.id.tv_ip).matches(Regex("[0-9., ]+")))
        } finally {
            Locale.setDefault(locale)
        }
        // After recreate, only one network callback may remain registered; a second one would mean
        // the old activity's callback was left behind.
        assertEquals(1, shadowOf(menu.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)
    }

    @Test
    fun disconnectTurnsMenuUnpaired() {
        val client = pairedClient()
        idleUntil("paired") { button(R.id.btn_welcome).isEnabled }

        client.closeBlocking()

        // A close made from the client side is enough for the menu to drop to unpaired and clear
        // the client name.
        idleUntil("unpaired") { !button(R.id.btn_welcome).isEnabled }
        assertEquals("", text(R.id.tv_fr_name))
    }

    @Test
    fun resetMakesNewCodeAndDropsClient() {
        // A stored code that no draw of four digits can give back.
        PreferenceManager.getDefaultSharedPreferences(menu).edit().putString("pair_info_auth_code", "old").commit()
        val client = pairedClient()
        // Showing the info comes first, because the reset button is enabled only while the info is
        // shown, as the last test checks.
        button(R.id.btn_show_info).performClick()
        idleUntil("paired") { button(R.id.btn_welcome).isEnabled }

        button(R.id.btn_reset).performClick()

        // Reset closes the paired socket from the server side.
        assertTrue(client.closedByServer())
        idleUntil("unpaired") { !button(R.id.btn_welcome).isEnabled }
        // Since the stored value was "old", a four-digit code here proves that a new one was
        // drawn.
        assertTrue(App.pref.authCode.matches(Regex("\\d{4}")))
        assertEquals(App.pref.authCode, text(R.id.tv_auth_code_value))
    }

    @Test
    fun showInfoTogglesConnectionInfoAndTwentyPressesTurnOnDebugMode() {
        assertFalse(shown(R.id.vg_ip))
        assertFalse(button(R.id.btn_reset).isEnabled)

        button(R.id.btn_show_info).performClick()
        assertTrue(shown(R.id.vg_ip) && shown(R.id.vg_auth_code) && shown(R.id.vg_fr_server_info))
        assertTrue(button(R.id.btn_reset).isEnabled)

        button(R.id.btn_show_info).performClick()
        assertFalse(shown(R.id.vg_ip))
        assertFalse(shown(R.id.tv_version_info))

        // 20 presses in all.
        pairedClient()
        // Two earlier presses plus these 18 make the 20 that turn debug mode on.
        repeat(18) { button(R.id.btn_show_info).performClick() }
        // Once debug mode is on, the messages include the login of the client paired above.
        idleUntil("the debug messages are shown") { text(R.id.tv_debug_msg).contains("login Success") }
        assertTrue(shown(R.id.tv_version_info) && shown(R.id.tv_debug_msg))
        assertEquals("Version 1.0 (20200206)", text(R.id.tv_version_info))
    }
}
