/*
 * Checks that a launch leaves a four-digit auth code and a server that accepts connections, and
 * that relaunching keeps the same code instead of drawing a new one.
 */
package tw.com.quarotor.gvwelcome

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTestSupport() {

    @Test
    fun serverAcceptsClientAndCodeIsMadeOnce() {
        val code = App.pref.authCode
        assertTrue(code, code.matches(Regex("\\d{4}")))
        assertTrue(connect().isOpen)

        // A second launch of the app keeps the code.
        relaunch()
        assertEquals(code, App.pref.authCode)
        assertTrue(connect().isOpen)
    }
}
