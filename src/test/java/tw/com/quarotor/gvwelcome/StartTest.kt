package tw.com.quarotor.gvwelcome

import org.robolectric.RuntimeEnvironment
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
        App.myWebSocketServer.stop(1000)
        RuntimeEnvironment.getApplication().onCreate()
        assertEquals(code, App.pref.authCode)
        assertTrue(connect().isOpen)
    }
}
