/*
 * Keeps a four-digit pairing code, the live connection settings and the last background update
 * request in the default SharedPreferences, all through one preferences instance taken from the
 * app context. Every write goes through apply(), so later reads through this instance see the new
 * value at once. The background request is stored as a JSON string and parsed back through
 * RequestBase when read.
 */
package tw.com.quarotor.gvwelcome

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import tw.com.quarotor.gvwelcome.request.RequestBase
import tw.com.quarotor.gvwelcome.request.UpdateBgRequest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class PrefManager(app: App) {
    companion object {
        private const val PAIR_INFO_AUTH_CODE = "pair_info_auth_code"
        private const val LIVE_INFO_IP = "live_info_ip"
        private const val LIVE_INFO_PORT = "live_info_port"
        private const val LIVE_INFO_ACCOUNT = "live_info_account"
        private const val LIVE_INFO_PASSWORD = "live_info_password"
        private const val LAST_BG_INFO = "last_update_bg_info_raw_str" //json_string
    }
    private val pref:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

    fun clearAllData() {
        // Removes every key in the default preferences file, not only the keys defined above.
        pref.edit().clear().apply()
    }

    /**
     * Reads as an empty string until genAuthCode has run; the non-null default makes the !! hold.
     */
    val authCode: String get() = pref.getString(PAIR_INFO_AUTH_CODE, "")!!

    fun genAuthCode() {
        (0..9999).random(SecureRandom().asKotlinRandom()).let {
            val authCode = it.toString().padStart(4, '0')
            pref.edit().putString(PAIR_INFO_AUTH_CODE, authCode).apply()
        }
    }

    fun getLiveInfo() : LiveInfo {
        // Keys never set read back as empty strings and port 0.
        return LiveInfo(pref.getString(LIVE_INFO_IP, "")!!,
            pref.getInt(LIVE_INFO_PORT,0), pref.getString(LIVE_INFO_ACCOUNT, "")!!,
            pref.getString(LIVE_INFO_PASSWORD,"")!!)
    }

    fun setLiveInfo(ip:String, port:Int, account:String, password:String) {
        // All four values share one editor, so they are saved together.
        pref.edit().putString(LIVE_INFO_IP, ip)
            .putInt(LIVE_INFO_PORT, port)
            .putString(LIVE_INFO_ACCOUNT,account)
            .putString(LIVE_INFO_PASSWORD, password)
            .apply()
    }

    var lastBgInfo : UpdateBgRequest?
    set(updateBgRequest) {
        val str = Gson().toJson(updateBgRequest)
        // An empty JSON result leaves the previously stored request in place.
        if(str.isNotEmpty()) {
            pref.edit().putString(LAST_BG_INFO, str).apply()
        }
    }
    get() {
        val str = pref.getString(LAST_BG_INFO, "")!!
        return if(str.isEmpty()) { null }
        else {
            // Returns null if the parsed request is not an UpdateBgRequest.
            RequestBase.transformFromJsonStr(str) as? UpdateBgRequest
        }
    }

    fun getConnectedInfo() {

    }

    fun setConnectedInfo() {

    }


    data class LiveInfo(
        val ip:String,
        val port:Int,
        val account:String,
        val password:String
    ){}
}
