/*
 * Feeds the menu screen from the WebSocket server. It forwards login, time, background and close
 * events to one listener, exposes connection details and the auth code, and keeps a rolling debug
 * log. Unlike MainDataModel, it also registers for debug messages and ignores card requests. It
 * must still be unregistered with clearMyWebSocketServerCallback. A click counter toggles the
 * app-wide debug flag.
 */
package tw.com.quarotor.gvwelcome.menu

import androidx.annotation.GuardedBy
import java.util.ArrayList
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import tw.com.quarotor.gvwelcome.App
import tw.com.quarotor.gvwelcome.MyWebSocketServer
import tw.com.quarotor.gvwelcome.PrefManager
import tw.com.quarotor.gvwelcome.request.LoginRequest
import tw.com.quarotor.gvwelcome.request.ShowCardRequest
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.response.ResponseBase

class MenuDataModel(private val pref: PrefManager, private val myWebSocketServer: MyWebSocketServer
) :
    MyWebSocketServer.MyMessageCallback, MyWebSocketServer.MyWebSocketServerCallback,
    MyWebSocketServer.ShowDebugMsgCallback {

    interface OnDataReadyCallback {
        fun onLogin(request: LoginRequest, response: ResponseBase)
        fun onUpdateTime(request: UpdateTimeRequest)
        fun onUpdateBg(request: UpdateBgRequest)
        fun onClose()
        fun showDebugMsg(debugMsg: String)
    }

    var dataReadyCallback: OnDataReadyCallback? = null

    /**
     * Starts at 1, so with the multiple-of-20 check, the 19th click after a reset is the first one
     * that toggles.
     */
    var goToDebugClickCounter = 1

    /**
     * Written by updateDebugMsg and read by getDebugMsg. Both lock on the list itself, as the
     * annotation names.
     */
    @GuardedBy("allDebugMsgList")
    private val allDebugMsgList: ArrayList<String> = arrayListOf()

    /**
     * Registers this object in all three callback slots, including the debug-message one.
     */
    init {
        // Register call backs.
        myWebSocketServer.addMyCallback(this, this, this)
    }

    fun clearMyWebSocketServerCallback() {
        myWebSocketServer.removeMyCallback(this, this, this)
    }

    fun isConnected(): Boolean {
        return myWebSocketServer.getIsConnected()
    }

    fun getAuthCode(): String {
        return App.pref.authCode
    }

    /**
     * Generates a new auth code first, then asks the server to disconnect all connections.
     */
    fun resetSetting() {
        pref.genAuthCode()
        myWebSocketServer.disconnectAllConnection()
    }

    /**
     * The first value is the server IP and the second is the server name.
     */
    fun getConnectedInfo(): Pair<String, String> {
        return Pair(myWebSocketServer.connectServerIp, myWebSocketServer.connectServerName)
    }

    /**
     * Falls back to HORIZONTAL_16_9_LIVE when nothing is stored, so the result is never null.
     */
    fun getLastLayoutOrientation(): UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM? {
        return pref.lastBgInfo?.bgInfo?.layoutStyle
            ?: UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.HORIZONTAL_16_9_LIVE
    }

    fun getBgInfo(): UpdateBgRequest? {
        return myWebSocketServer.lastBgInfo
    }

    override fun onLoginRequest(request: LoginRequest, response: ResponseBase) {
        dataReadyCallback?.onLogin(request, response)
    }

    override fun onUpdateTimeRequest(request: UpdateTimeRequest, response: ResponseBase) {
        dataReadyCallback?.onUpdateTime(request)
    }

    override fun onUpdateBgRequest(request: UpdateBgRequest, response: ResponseBase) {
        // Stored in both places before the listener hears of it, so reads made during onUpdateBg
        // see the new request.
        pref.lastBgInfo = request
        myWebSocketServer.lastBgInfo = request
        dataReadyCallback?.onUpdateBg(request)
    }

    /**
     * Card requests stop here, because OnDataReadyCallback has no card method.
     */
    override fun onShowCardRequest(request: ShowCardRequest, response: ResponseBase) {
        // Nothing to do here.
    }

    override fun onStart() {
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        dataReadyCallback?.onClose()
    }

    override fun onError(conn: WebSocket?, ex: java.lang.Exception?) {
    }

    /**
     * Each call increments first, then flips the global flag when the counter hits a multiple of
     * 20. From a reset to 1, calls 19, 39 and 59 flip it: on, off, on. Returns the flag as it
     * stands after any flip.
     */
    fun addGoToDebugClickCounter(): Boolean {
        goToDebugClickCounter++
        if (goToDebugClickCounter % 20 == 0) {
            App.isEnableDebugMode = !App.isEnableDebugMode
        }

        return App.isEnableDebugMode
    }

    fun resetGoToDebugClickCounter() {
        goToDebugClickCounter = 1
    }

    fun getDebugMsg(): String {
        synchronized(allDebugMsgList) {
            // Newest message first, one per line. Returns an empty string when nothing has been
            // logged.
            return allDebugMsgList.reversed().joinToString("\n")
        }
    }

    override fun updateDebugMsg(msg: String) {
        synchronized(allDebugMsgList) {
            allDebugMsgList.add(msg)
            // Caps the log at the 40 most recent messages by dropping the oldest from the front.
            // With one add per call, the loop removes at most one entry.
            while (allDebugMsgList.size > 40) {
                allDebugMsgList.removeAt(0)
            }

            // The listener gets the same newest-first text that getDebugMsg builds, and it is
            // called while the lock is still held.
            dataReadyCallback?.showDebugMsg(allDebugMsgList.reversed().joinToString("\n"))
        }
    }
}
