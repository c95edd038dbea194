/*
 * Connects the WebSocket server's callbacks to one listener for the main screen. The constructor
 * registers this object with the server, and clearMyWebSocketServerCallback undoes that
 * registration. Login, time, background and card requests are forwarded to dataReadyCallback. Of
 * the connection events, only close is passed on.
 */
package tw.com.quarotor.gvwelcome.main

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import tw.com.quarotor.gvwelcome.MyWebSocketServer
import tw.com.quarotor.gvwelcome.PrefManager
import tw.com.quarotor.gvwelcome.request.LoginRequest
import tw.com.quarotor.gvwelcome.request.ShowCardRequest
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.response.ResponseBase

class MainDataModel(
    private val pref: PrefManager,
    private val myWebSocketServer: MyWebSocketServer
) :
    MyWebSocketServer.MyMessageCallback,
    MyWebSocketServer.MyWebSocketServerCallback {

    interface OnDataReadyCallback {
        fun onLogin(request: LoginRequest, response: ResponseBase)
        fun onUpdateTime(request: UpdateTimeRequest)
        fun onUpdateBg(request: UpdateBgRequest)
        fun onShowCard(request: ShowCardRequest)
        fun onClose()
    }

    /**
     * Holds a single listener and is null until one is set. Every forward uses a safe call, so
     * events that arrive while it is null are dropped.
     */
    var dataReadyCallback: OnDataReadyCallback? = null

    init {
        // Register call backs.
        myWebSocketServer.addMyCallback(this, this, null)
    }

    /**
     * Returns the server's copy, which onUpdateBgRequest keeps current. Unlike
     * getLastLayoutOrientation, the result can be null.
     */
    fun getBgInfo(): UpdateBgRequest? {
        return myWebSocketServer.lastBgInfo
    }

    fun clearMyWebSocketServerCallback() {
        myWebSocketServer.removeMyCallback(this, this, null)
    }

    /**
     * Falls back to HORIZONTAL_16_9_LIVE when no request is stored or it has no layout style, so
     * the result is never null despite the nullable type.
     */
    fun getLastLayoutOrientation(): UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM? {
        return pref.lastBgInfo?.bgInfo?.layoutStyle
            ?: UpdateBgRequest.BgInfo.LAYOUT_STYLE_ENUM.HORIZONTAL_16_9_LIVE
    }

    override fun onLoginRequest(request: LoginRequest, response: ResponseBase) {
        dataReadyCallback?.onLogin(request, response)
    }

    override fun onUpdateTimeRequest(request: UpdateTimeRequest, response: ResponseBase) {
        dataReadyCallback?.onUpdateTime(request)
    }

    override fun onUpdateBgRequest(request: UpdateBgRequest, response: ResponseBase) {
        // Both copies are written before the listener is notified, so a listener that reads
        // getBgInfo or getLastLayoutOrientation inside onUpdateBg sees the new request.
        pref.lastBgInfo = request
        myWebSocketServer.lastBgInfo = request
        dataReadyCallback?.onUpdateBg(request)
    }

    override fun onShowCardRequest(request: ShowCardRequest, response: ResponseBase) {
        dataReadyCallback?.onShowCard(request)
    }

    override fun onStart() {
    }

    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        dataReadyCallback?.onClose()
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
    }
}
