/*
 * Sets up process-wide singletons when the application starts. It publishes itself, a PrefManager
 * and a WebSocket server on port 9487 through companion properties that only onCreate can set. It
 * then writes geo debug logs and creates an auth code if none is stored. Reading those lateinit
 * properties before onCreate throws.
 */
package tw.com.quarotor.gvwelcome

import android.app.Application

import tw.com.quarotor.android.MyGeoUtilityLib

class App : Application() {

    companion object {
        // 是否開啟除錯開發者模式
        var isEnableDebugMode = false

        lateinit var app: App
            private set
        lateinit var pref: PrefManager
            private set
        lateinit var myWebSocketServer: MyWebSocketServer
            private set

        var geoLib = MyGeoUtilityLib.getInstance()
    }

    private val TAG = javaClass.simpleName

    override fun onCreate() {
        super.onCreate()
        app = this

        // SharePreferences Helper
        pref = PrefManager(app)

        // MyServer
        myWebSocketServer = MyWebSocketServer(9487).apply {
            isReuseAddr = true
            start()
            connectionLostTimeout = 30
        }

        // Geo Log
        geoLib.writeDebugLogs()

        // The code is generated only while the stored value is empty, so later launches keep it;
        // MyWebSocketServer checks logins against it.
        if (pref.authCode.isEmpty()) {
            pref.genAuthCode()
        }
    }
}
