package tw.com.quarotor.gvwelcome

import android.os.Looper
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

const val OK = """{"error":0}"""
const val LOGIN_FAIL = """{"error":1}"""
const val TOO_MANY_USER = """{"error":2}"""

/** Small PNG images, Base64, as a client sends them. */
const val RED_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mM4IScHRAwQCgAfJgQRSo6NIAAAAABJRU5ErkJggg=="
const val BLUE_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mOQkzsBRAwQCgAZ1gQRohH9kwAAAABJRU5ErkJggg=="

/** 2023-11-14 22:13:20 UTC. */
const val TIMESTAMP = 1700000000L

fun login(authCode: String, clientName: String = "front desk") =
    """{"command":"login","client_name":"$clientName","auth_code":"$authCode"}"""

fun updateTime(timestamp: Long = TIMESTAMP, timeDiffMin: Int = 480) =
    """{"command":"update_time","session_token":"","time_info":{"timestamp":$timestamp,"time_diff_min":$timeDiffMin}}"""

fun updateBg(layoutStyle: Int = 1, dateFormat: Int = 1, addr: String = "192.0.2.10") =
    """{"command":"update_bg","session_token":"","bg_info":{"layout_style":$layoutStyle,""" +
        """"date":{"pos":1,"format":$dateFormat,"font_level":2},"time":{"pos":2,"format":1,"font_level":2},""" +
        """"logo":{"pos":1,"img":"$RED_PNG"},""" +
        """"live":{"addr":"$addr","port":8000,"username":"admin","password":"secret","cam_idx":2}}}"""

fun showCard(timestamp: Long = TIMESTAMP, duration: Int = 60, img: String = BLUE_PNG) =
    """{"command":"show_card","card":{"duration":$duration,"img":"$img","timestamp":$timestamp}}"""

fun showCardWithDetail(group: String, bgColorType: Int = 1, timestamp: Long = TIMESTAMP, duration: Int = 60) =
    """{"command":"show_card","card":{"duration":$duration,"img":"","timestamp":$timestamp},""" +
        """"card_detail":{"duration":$duration,"timestamp":$timestamp,"face_img":"$RED_PNG","name":"Ann",""" +
        """"text1":"$group text1","text2":"$group text2","group":"$group","welcome_text":"Welcome $group","bg_color_type":$bgColorType}}"""

/** A WebSocket client on this machine, as a paired client would be. */
class TestClient : WebSocketClient(URI("ws://127.0.0.1:9487")) {
    private val replies = LinkedBlockingQueue<String>()
    private val closed = CountDownLatch(1)

    override fun onOpen(handshakedata: ServerHandshake?) {}
    override fun onMessage(message: String) {
        replies.add(message)
    }
    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        closed.countDown()
    }
    override fun onError(ex: Exception?) {}

    fun reply(): String = replies.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no reply")

    fun noReply(): Boolean = replies.poll(300, TimeUnit.MILLISECONDS) == null

    fun closedByServer(): Boolean = closed.await(5, TimeUnit.SECONDS)
}

/**
 * Robolectric makes App from the manifest for each test, and App starts the server on port 9487:
 * it is stopped after each test so that the next one can listen again.
 */
abstract class AppTestSupport {
    private val clients = mutableListOf<TestClient>()

    @After
    fun stopServer() {
        clients.forEach { it.closeBlocking() }
        stopServerAndWait()
        App.isEnableDebugMode = false
    }

    /**
     * The listening socket closes on the server's own thread: wait until the port is free, or the
     * next server could not listen and a client could reach the closing one.
     */
    private fun stopServerAndWait() {
        App.myWebSocketServer.stop(5000)
        repeat(50) {
            try {
                ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(9487)) }
                return
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
    }

    /** A new launch of the app, with what it stored kept. */
    fun relaunch() {
        stopServerAndWait()
        RuntimeEnvironment.getApplication().onCreate()
    }

    /** The server starts listening on its own thread, so the first tries may be refused. */
    fun connect(): TestClient {
        repeat(50) {
            val client = TestClient()
            if (client.connectBlocking(5, TimeUnit.SECONDS)) {
                clients.add(client)
                return client
            }
            Thread.sleep(100)
        }
        throw AssertionError("server on port 9487 refused")
    }

    fun pairedClient(clientName: String = "front desk"): TestClient {
        val client = connect()
        client.send(login(App.pref.authCode, clientName))
        assertEquals(OK, client.reply())
        return client
    }

    /** Sends a request that the server accepts. */
    fun TestClient.request(json: String) {
        send(json)
        assertEquals(OK, reply())
    }

    /** Runs the main looper, where the server's posts land, until the condition holds. */
    fun idleUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) {
                return
            }
            Thread.sleep(20)
        }
        fail("timed out waiting until $what")
    }
}
