/*
 * Checks MainActivity, the welcome screen, opened directly from its intent with a chosen layout
 * while a paired TestClient sends backgrounds, times and cards. welcomeWithClient fixes the usual
 * order: pair, send a background, open the screen, then send the time and wait until it is drawn.
 * Views are read by id only after idleUntil, because the server's updates reach the screen as
 * posts to the main looper.
 */
package tw.com.quarotor.gvwelcome

import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tw.com.quarotor.gvwelcome.main.MainActivity
import tw.com.quarotor.gvwelcome.menu.MenuActivity
import tw.com.quarotor.module.liveview.myview.OneLiveView

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest : AppTestSupport() {

    private lateinit var welcome: MainActivity

    private fun openWelcome(layout: Int = R.layout.activity_main) {
        val intent = MainActivity.newIntent(RuntimeEnvironment.getApplication(), layout)
        welcome = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun text(id: Int) = welcome.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = welcome.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The live view is the first child of vg_one_live_view, and its device stays null until the
     * screen resumes it with a camera.
     */
    private fun camera() =
        (welcome.findViewById<ViewGroup>(R.id.vg_one_live_view).getChildAt(0) as OneLiveView).device

    /** A paired client that has set the background and the time, with the welcome screen open. */
    private fun welcomeWithClient(): TestClient {
        val client = pairedClient()
        // The background is sent before the screen opens, since the screen starts from the last
        // background kept; dateFormat 3 gives day-month-year.
        client.request(updateBg(dateFormat = 3))
        openWelcome()
        client.request(updateTime())
        idleUntil("the time is shown") { text(R.id.tv_time).isNotEmpty() }
        return client
    }

    @Test
    fun showsTimeAndCameraOfLastBackground() {
        welcomeWithClient()

        // The date reads day-month-year, and the time is 22:13 UTC shifted by the 480 minutes that
        // updateTime sends by default.
        assertEquals("15-11-2023", text(R.id.tv_date))
        assertEquals("06:13", text(R.id.tv_time))
        val device = camera()!!
        assertEquals("192.0.2.10", device.ip)
        // Port 8000 and cam_idx 2 from updateBg reach the device as strings.
        assertEquals("8000", device.commandPort)
        assertEquals("2", device.cameraIndex)
        assertEquals("admin", device.username)
        assertEquals("secret", device.password)
    }

    @Test
    fun cardWithDetailIsSelfMakerCardAndPlainCardIsPicture() {
        val client = welcomeWithClient()

        client.request(showCardWithDetail("VIP"))
        idleUntil("the card is shown") { shown(R.id.vg_event1) }
        // A card with card_detail fills the self-maker slots, and its group is shown in brackets,
        // as in 【 VIP 】.
        assertTrue(shown(R.id.vg_self_maker_mode))
        assertEquals("【 VIP 】", text(R.id.tv_card_group1))
        assertEquals("VIP text1", text(R.id.tv_card_text1_1))
        assertEquals("VIP text2", text(R.id.tv_card_text2_1))
        assertEquals("Welcome VIP", text(R.id.tv_welcome1))
        assertNotNull(welcome.findViewById<ImageView>(R.id.iv_card_face1).drawable)
        // A single card fills only the first slot.
        assertFalse(shown(R.id.vg_event2))

        // A new background clears the cards.
        client.request(updateBg())
        // A plain card carries img and no detail, so it shows in picture mode.
        client.request(showCard())
        idleUntil("the picture is shown") { shown(R.id.iv_event_pictures1) }
        assertTrue(shown(R.id.vg_image_mode))
        assertFalse(shown(R.id.vg_self_maker_mode))
        assertNotNull(welcome.findViewById<ImageView>(R.id.iv_event_pictures1).drawable)
    }

    @Test
    fun disconnectClosesWelcomeScreen() {
        val client = welcomeWithClient()

        client.closeBlocking()

        // Losing the client finishes the welcome screen.
        idleUntil("the welcome screen finishes") { welcome.isFinishing }
    }

    @Test
    fun newestThreeCardsStay() {
        val client = welcomeWithClient()
        // Cards fill slots 1 to 3 in the order they arrive.
        for ((slot, group) in listOf(R.id.tv_card_group1 to "A", R.id.tv_card_group2 to "B", R.id.tv_card_group3 to "C")) {
            client.request(showCardWithDetail(group))
            idleUntil("card $group is shown") { text(slot) == "【 $group 】" }
        }

        client.request(showCardWithDetail("D"))

        // A fourth card drops the oldest and moves the rest up, so A, B, C becomes B, C, D.
        idleUntil("the oldest card goes") { text(R.id.tv_card_group1) == "【 B 】" }
        assertEquals("【 C 】", text(R.id.tv_card_group2))
        assertEquals("【 D 】", text(R.id.tv_card_group3))
    }

    @Test
    fun cardGoesPastItsDurationByClientTime() {
        val client = welcomeWithClient()
        // With timestamp TIMESTAMP and duration 5, the card should last through client time
        // TIMESTAMP + 5.
        client.request(showCardWithDetail("A", duration = 5))
        idleUntil("the card is shown") { shown(R.id.vg_event1) }

        client.request(updateTime(TIMESTAMP + 5))
        Thread.sleep(700)
        idleUntil("a redraw after the time") { text(R.id.tv_time).isNotEmpty() }
        // At exactly timestamp plus duration the card still shows; the pause above lets a redraw
        // with that time run before this check.
        assertTrue(shown(R.id.vg_event1))

        client.request(updateTime(TIMESTAMP + 6))
        // One second later the card goes, so it is dropped only once client time passes timestamp
        // plus duration.
        idleUntil("the card goes") { !shown(R.id.vg_event1) }
    }

    @Test
    fun bgColorTypePicksCardColours() {
        val client = welcomeWithClient()
        client.request(showCardWithDetail("blacklist", bgColorType = 3))
        idleUntil("the first card is shown") { shown(R.id.vg_event1) }
        client.request(showCardWithDetail("other", bgColorType = 9))
        // bg_color_type 3 picks the blacklist colour, while 9 gets the visitor colour, as the
        // checks below expect.
        idleUntil("the second card is shown") { shown(R.id.vg_event2) }

        val color = { id: Int -> ContextCompat.getColor(welcome, id) }
        assertEquals(color(R.color.card_blacklist), welcome.findViewById<TextView>(R.id.tv_card_group1).currentTextColor)
        assertEquals(color(R.color.card_visitor), welcome.findViewById<TextView>(R.id.tv_card_group2).currentTextColor)
    }

    @Test
    fun emptyAddressIsFilledWithSendersAddress() {
        // An empty addr makes the camera address the sender's own, which here is 127.0.0.1.
        pairedClient().request(updateBg(addr = ""))

        openWelcome()

        idleUntil("the camera is given") { camera() != null }
        assertEquals("127.0.0.1", camera()!!.ip)
    }

    @Test
    fun lastBackgroundOutlivesNewLaunch() {
        // The menu, the launcher, keeps the background that arrives.
        Robolectric.buildActivity(MenuActivity::class.java).setup()
        pairedClient().request(updateBg(layoutStyle = 3))
        // Relaunch waits until the background is in preferences, because relaunch stops the server
        // and reruns App.onCreate.
        idleUntil("the background is kept") { App.pref.lastBgInfo != null }
        relaunch()

        openWelcome(R.layout.activity_main_portrait)

        // No client connects after the relaunch, so the portrait orientation comes only from what
        // the intent and App give the new screen.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, welcome.requestedOrientation)
    }
}
