/*
 * Checks the server's login rules over raw TestClient sockets: wrong codes, a lockout after
 * repeated failures, a second client, requests sent before login and unknown commands. Each check
 * asserts the exact JSON reply and whether the server closes the socket.
 */
package tw.com.quarotor.gvwelcome

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerRulesTest : AppTestSupport() {

    @Test
    fun wrongCodeIsRefusedAndClosedAndFiveInARowRefuseTheRightOneToo() {
        repeat(5) {
            val client = connect()
            // Picks a code that is sure to differ from the stored one.
            client.send(login(if (App.pref.authCode == "0000") "0001" else "0000"))

            assertEquals(LOGIN_FAIL, client.reply())
            assertTrue(client.closedByServer())
        }
        assertTrue(!App.myWebSocketServer.getIsConnected())

        val client = connect()
        // After five failures in a row, login stays refused, so even the right code gets
        // LOGIN_FAIL and nothing is connected.
        client.send(login(App.pref.authCode))
        assertEquals(LOGIN_FAIL, client.reply())
        assertTrue(!App.myWebSocketServer.getIsConnected())
    }

    @Test
    fun secondClientIsRefusedWhileOneIsLoggedIn() {
        val early = connect()
        pairedClient()

        // Opening a socket is refused at once.
        val late = connect()
        assertEquals(TOO_MANY_USER, late.reply())
        assertTrue(late.closedByServer())

        // A socket opened before the first login may try, and is told there are too many.
        early.send(login(App.pref.authCode))
        assertEquals(TOO_MANY_USER, early.reply())
        assertTrue(early.closedByServer())
    }

    @Test
    fun requestsBeforeLoginAreRefusedAndClosed() {
        // Each of these commands needs a login first, so each gets LOGIN_FAIL and a closed socket,
        // and no background is kept.
        for (request in listOf(updateTime(), updateBg(), showCard())) {
            val client = connect()
            client.send(request)
            assertEquals(request, LOGIN_FAIL, client.reply())
            assertTrue(request, client.closedByServer())
        }
        assertEquals(null, App.myWebSocketServer.lastBgInfo)
    }

    @Test
    fun unknownCommandGetsNoReply() {
        val client = connect()
        // An unknown command is ignored without closing the socket, so the same socket can still
        // log in.
        client.send("""{"command":"dance"}""")

        assertTrue(client.noReply())
        client.send(login(App.pref.authCode))
        assertEquals(OK, client.reply())
    }
}
