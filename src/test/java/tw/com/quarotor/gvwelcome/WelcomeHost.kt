package tw.com.quarotor.gvwelcome

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tw.com.quarotor.gvwelcome.main.MainActivity
import tw.com.quarotor.gvwelcome.menu.MenuActivity
import tw.com.quarotor.module.liveview.myview.OneLiveView

/**
 * The app's host here, in Robolectric's place of a device: it launches the menu (Robolectric makes
 * App from the manifest, so the server listens on port 9487), keeps the main looper turning for
 * -Dhost.seconds seconds, opens the welcome screen when the menu asks for it and goes back to the
 * menu when it finishes, and prints the screen whenever it changes. No test: the plain test run
 * does not pick it up; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class WelcomeHost {

    @Test
    fun run() {
        val end = System.currentTimeMillis() + System.getProperty("host.seconds", "60").toLong() * 1000
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup()
        var welcome: ActivityController<MainActivity>? = null
        var lastScreen = ""
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val started = shadowOf(menu.get()).nextStartedActivity
            if (started != null && welcome == null) {
                menu.pause().stop()
                welcome = Robolectric.buildActivity(MainActivity::class.java, started).setup()
            }
            if (welcome != null && welcome.get().isFinishing) {
                welcome.pause().stop().destroy()
                welcome = null
                menu.restart().resume()
            }
            val screen = describe(welcome?.get() ?: menu.get())
            if (screen != lastScreen) {
                println(screen)
                lastScreen = screen
            }
            Thread.sleep(50)
        }
        App.myWebSocketServer.stop(1000)
    }

    private fun describe(activity: Activity): String {
        val lines = mutableListOf("==== ${activity.javaClass.simpleName} ====")
        fun walk(view: View) {
            if (view is TextView && view.id != View.NO_ID) {
                lines += "${activity.resources.getResourceEntryName(view.id)}: \"${view.text}\"" +
                    (if (view.isShown) " shown" else " hidden") + (if (view.isEnabled) "" else ", disabled")
            }
            if (view is OneLiveView) {
                lines += "live view camera: " + (view.device?.let {
                    "${it.ip}:${it.commandPort} camera ${it.cameraIndex} user ${it.username}"
                } ?: "none")
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(activity.window.decorView)
        return lines.joinToString("\n")
    }
}
