/*
 * Runs a WebSocket server that lets one client at a time log in with the stored auth code and then
 * accepts its requests. A LoginRequest with a matching code makes that socket currentConn. After
 * that, UpdateTime, UpdateBg and ShowCard requests from it get an OK reply and are passed to
 * registered MyMessageCallback listeners. Any other sender of those requests gets LOGIN_FAIL and
 * is closed. Socket lifecycle events go to MyWebSocketServerCallback, and ShowDebugMsgCallback
 * listeners receive timestamped log lines.
 */
package tw.com.quarotor.gvwelcome

import android.util.Log

import com.google.gson.GsonBuilder

import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

import tw.com.quarotor.gvwelcome.common.EnumTypeAdapterFactory
import tw.com.quarotor.gvwelcome.request.LoginRequest
import tw.com.quarotor.gvwelcome.request.RequestBase
import tw.com.quarotor.gvwelcome.request.ShowCardRequest
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import tw.com.quarotor.gvwelcome.request.UpdateTimeRequest
import tw.com.quarotor.gvwelcome.response.CommonResponseParameter
import tw.com.quarotor.gvwelcome.response.ResponseBase
import tw.com.quarotor.gvwelcome.response.ResponseErrorCode

/**
 * InetSocketAddress(port) binds all local interfaces on that port.
 */
class MyWebSocketServer(port: Int) : WebSocketServer(InetSocketAddress(port)) {

    companion object {
        // After this many wrong codes in a row, every login is refused for LOGIN_BLOCK_MILLIS.
        private const val MAX_LOGIN_FAIL = 5
        private const val LOGIN_BLOCK_MILLIS = 60_000L
    }

    private val TAG = javaClass.simpleName

    /**
     * Set on a successful login and reset to empty when the logged-in socket closes or
     * disconnectAllConnection runs.
     */
    var connectServerIp = ""
    var connectServerName = ""

    /**
     * Only a successful login sets this, not onOpen, so several sockets can be open but not logged
     * in at the same time; null means nobody is logged in.
     */
    private var currentConn: WebSocket? = null
    private var myMessageCallbackList: ArrayList<MyMessageCallback> = ArrayList()
    private var myWebSocketServerCallbackList: ArrayList<MyWebSocketServerCallback> = ArrayList()
    private var myShowDebugMsgCallbackList: ArrayList<ShowDebugMsgCallback> = ArrayList()
    /**
     * Holds the last accepted UpdateBgRequest; neither onClose nor disconnectAllConnection clears
     * it, so it outlives the client that sent it.
     */
    var lastBgInfo: UpdateBgRequest? = null
    private var loginFailCount = 0
    /**
     * Epoch milliseconds; the initial 0 never blocks because the current time is always past it.
     */
    private var loginBlockedUntil = 0L


    override fun onOpen(conn: WebSocket?, handshake: ClientHandshake?) {
        // 後面來的就是: 這傢伙太多人找
        if (currentConn != null) {
            Log.w(TAG, "onOpen ,已經有client了 所以不允許連練")

            updateDebugMsg(conn, "onOpen(), Connect refuse")

            // The refused socket gets a TOO_MANY_USER reply and is closed without listeners being
            // told; its later onClose does nothing either, since it is not currentConn.
            val gson = GsonBuilder().registerTypeAdapterFactory(EnumTypeAdapterFactory()).create()
            val tooManyUserParam = CommonResponseParameter(ResponseErrorCode.TOO_MANY_USER)
            conn?.send(gson.toJson(tooManyUserParam))
            conn?.close()
        } else {
            // 現在有連接嗯
            Log.d(TAG, "onOpen")

            // 告訴外面 我有slave連接嗯
            myWebSocketServerCallbackList.forEach { it.onOpen(conn, handshake) }
            updateDebugMsg(conn, "onOpen(), Connect success")
        }
    }

    override fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean) {
        updateDebugMsg(conn, "onClose(), close")

        // Only the logged-in socket's close clears the login state and notifies listeners; sockets
        // that were refused or never logged in are only logged.
        if (currentConn == conn) {
            currentConn = null
            connectServerIp = ""
            connectServerName = ""
            myWebSocketServerCallbackList.forEach { it.onClose(conn, code, reason, remote) }
        }
        Log.d(TAG, "onClose , reason = $reason, code = $code")
    }

    override fun onStart() {
        Log.d(TAG, "onStart")

        myWebSocketServerCallbackList.forEach { it.onStart() }
    }

    override fun onError(conn: WebSocket?, ex: Exception?) {
        ex?.printStackTrace()
        myWebSocketServerCallbackList.forEach { it.onError(conn, ex) }
    }

    // Synchronized, so that two logins on different decoder threads cannot both pass the check.
    @Synchronized
    override fun onMessage(conn: WebSocket?, message: String) {
        // Any exception while parsing or handling is printed and swallowed, so the sender gets no
        // reply and the socket stays open.
        try {
            // A null result matches none of the request types and falls to the unknown-message
            // branch.
            val parseObject: RequestBase? = RequestBase.transformFromJsonStr(message)

            // 拆封
            val gson = GsonBuilder().registerTypeAdapterFactory(EnumTypeAdapterFactory()).create()
            if (parseObject is LoginRequest) {
                // The socket that is already logged in may send LoginRequest again and is checked
                // again; any other socket is turned away.
                if (currentConn != null && currentConn != conn) {
                    updateDebugMsg(conn, "onMessage(), login fail, too many user")

                    val tooManyUserParam = CommonResponseParameter(ResponseErrorCode.TOO_MANY_USER)
                    conn?.send(gson.toJson(tooManyUserParam))
                    conn?.close()
                } else {
                    // The block is checked first, so while it lasts even the right code takes the
                    // failure branch; a block set at t=1000 ms refuses logins until t=61000 ms.
                    if (System.currentTimeMillis() >= loginBlockedUntil && parseObject.authCode == App.pref.authCode) {
                        loginFailCount = 0
                        // 連線成功
                        updateDebugMsg(conn, "onMessage(), login Success")
                        val okParam = CommonResponseParameter(ResponseErrorCode.OK)
                        conn?.send(gson.toJson(okParam))

                        // The OK reply is sent before currentConn is set; because onMessage is
                        // synchronized, no other message is handled in between.
                        currentConn = conn
                        connectServerName = parseObject.clientName
                        connectServerIp = conn!!.remoteSocketAddress.address.hostAddress.toString()
                        myMessageCallbackList.forEach { it.onLoginRequest(parseObject, okParam) }
                    } else {
                        // 不存在連線
                        if (++loginFailCount >= MAX_LOGIN_FAIL) {
                            loginFailCount = 0
                            loginBlockedUntil = System.currentTimeMillis() + LOGIN_BLOCK_MILLIS
                        }
                        updateDebugMsg(
                            conn, "onMessage(), login fail, auth_code is " + parseObject.authCode + " "
                        )
                        val loginFailParam = CommonResponseParameter(ResponseErrorCode.LOGIN_FAIL)
                        conn?.send(gson.toJson(loginFailParam))
                        // Each failed login closes the socket, so every attempt needs a new
                        // connection.
                        conn?.close()
                    }
                }
            } else if (parseObject is UpdateTimeRequest) {
                // Time, background and card updates are accepted only from currentConn; any other
                // socket is answered with LOGIN_FAIL and closed.
                if (currentConn == conn) {
                    // 已經登入
                    val okParam = CommonResponseParameter(ResponseErrorCode.OK)
                    conn?.send(gson.toJson(okParam))
                    myMessageCallbackList.forEach { it.onUpdateTimeRequest(parseObject, okParam) }
                } else {
                    // 不存在連線
                    val loginFailParam = CommonResponseParameter(ResponseErrorCode.LOGIN_FAIL)
                    conn?.send(gson.toJson(loginFailParam))
                    conn?.close()
                }
            } else if (parseObject is UpdateBgRequest) {
                // 檢查IP 如果為空就改
                val ip = parseObject.bgInfo.live.ip
                // A missing or empty live IP is replaced with the sender's address. This happens
                // before the login check, so rejected requests are changed too, but only accepted
                // ones are stored.
                if (ip == null || ip.isEmpty()) {
                    parseObject.bgInfo.live.ip =
                        conn!!.remoteSocketAddress.address.hostAddress.toString()
                }
                if (currentConn == conn) {
                    updateDebugMsg(conn, "onMessage(), update_bg success")

                    // 已經登入
                    val okParam = CommonResponseParameter(ResponseErrorCode.OK)
                    conn?.send(gson.toJson(okParam))
                    // Stored before the callbacks run, so listeners that read lastBgInfo see this
                    // request.
                    lastBgInfo = parseObject
                    myMessageCallbackList.forEach { it.onUpdateBgRequest(parseObject, okParam) }
                } else {
                    updateDebugMsg(conn, "onMessage(), update_bg fail")

                    // 不存在連線
                    val loginFailParam = CommonResponseParameter(ResponseErrorCode.LOGIN_FAIL)
                    conn?.send(gson.toJson(loginFailParam))
                    conn?.close()
                }
            } else if (parseObject is ShowCardRequest) {
                if (currentConn == conn) {
                    // 已經登入
                    val okParam = CommonResponseParameter(ResponseErrorCode.OK)
                    conn?.send(gson.toJson(okParam))
                    myMessageCallbackList.forEach { it.onShowCardRequest(parseObject, okParam) }
                } else {
                    // 不存在連線
                    val loginFailParam = CommonResponseParameter(ResponseErrorCode.LOGIN_FAIL)
                    conn?.send(gson.toJson(loginFailParam))
                    conn?.close()
                }
            } else {
                // Unknown or unparsable messages are logged in full, but the socket is neither
                // answered nor closed.
                updateDebugMsg(conn, "onMessage(),  unknown msg: $message")
                Log.w(TAG, "收到未知的資料")
            }

            Log.d(TAG, "onMessage :$message")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * 新增 callback
     */
    fun addMyCallback(
        myMessageCallback: MyMessageCallback,
        myWebSocketServerCallback: MyWebSocketServerCallback,
        myShowDebugMsgCallback: ShowDebugMsgCallback?
    ) {
        // ArrayList accepts duplicates, so adding the same listener twice delivers each event
        // twice; the debug listener is optional.
        myMessageCallbackList.add(myMessageCallback)
        myWebSocketServerCallbackList.add(myWebSocketServerCallback)
        myShowDebugMsgCallback?.let { myShowDebugMsgCallbackList.add(it) }
    }

    /**
     * 移除 callback
     */
    fun removeMyCallback(
        myMessageCallback: MyMessageCallback,
        myWebSocketServerCallback: MyWebSocketServerCallback,
        myShowDebugMsgCallback: ShowDebugMsgCallback?
    ) {
        // remove drops the first equal element, so pass the same instances that were given to
        // addMyCallback.
        myMessageCallbackList.remove(myMessageCallback)
        myWebSocketServerCallbackList.remove(myWebSocketServerCallback)
        myShowDebugMsgCallback?.let { myShowDebugMsgCallbackList.remove(it) }
    }

    /**
     * Each listener receives the month/day and time, the peer's host address (the text null when
     * unknown) and then msg.
     */
    private fun updateDebugMsg(conn: WebSocket?, msg: String) {
        myShowDebugMsgCallbackList.forEach {
            val date = SimpleDateFormat(
                "MM/dd HH:mm:ss", Locale.getDefault()
            ).format(Date())
            it.updateDebugMsg("$date  [${conn?.remoteSocketAddress?.address?.hostAddress}] $msg")
        }
    }

    /**
     * Each method is called only for the logged-in socket, after its OK reply has been sent;
     * response is that same OK object.
     */
    interface MyMessageCallback {
        fun onLoginRequest(request: LoginRequest, response: ResponseBase)
        fun onUpdateTimeRequest(request: UpdateTimeRequest, response: ResponseBase)
        fun onUpdateBgRequest(request: UpdateBgRequest, response: ResponseBase)
        fun onShowCardRequest(request: ShowCardRequest, response: ResponseBase)
    }

    /**
     * onOpen runs for every socket that is not refused, before it logs in, while onClose runs only
     * for the logged-in socket.
     */
    interface MyWebSocketServerCallback {
        fun onOpen(conn: WebSocket?, handshake: ClientHandshake?)
        fun onClose(conn: WebSocket?, code: Int, reason: String?, remote: Boolean)
        fun onStart()
        fun onError(conn: WebSocket?, ex: Exception?)
    }

    /**
     * Receives fully formatted lines; with no listener registered, updateDebugMsg does nothing.
     */
    interface ShowDebugMsgCallback {
        fun updateDebugMsg(msg: String)
    }


    /**
     * 強制關閉現在的所有連線
     */
    fun disconnectAllConnection() {
        // Closes only the logged-in socket; other open sockets stay connected. The state is
        // cleared right away, so that socket's later onClose no longer matches currentConn and
        // listeners get no onClose.
        currentConn?.close()
        currentConn = null
        connectServerIp = ""
        connectServerName = ""
    }

    /**
     * 判斷是否已經有人連接了
     * @return true if someone has connect to me.
     */
    fun getIsConnected(): Boolean = currentConn != null


}
