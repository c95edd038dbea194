/*
 * Decodes incoming JSON text into the concrete request type named by its "command" field, letting
 * Gson fill the fields.
 */
package tw.com.quarotor.gvwelcome.request

import com.google.gson.Gson

import org.json.JSONObject

abstract class RequestBase {
    abstract val command: String

    companion object {
        fun transformFromJsonStr(inputStr: String): RequestBase {
            // A missing or unknown command throws RuntimeException, and malformed JSON makes
            // JSONObject throw before any decoding.
            return when (JSONObject(inputStr).optString("command")) {
                "login" -> Gson().fromJson(inputStr, LoginRequest::class.java)
                "update_bg" -> Gson().fromJson(inputStr, UpdateBgRequest::class.java)
                "update_time" -> Gson().fromJson(inputStr, UpdateTimeRequest::class.java)
                "show_card" -> Gson().fromJson(inputStr, ShowCardRequest::class.java)
                else -> throw RuntimeException("未知的 command")
            }
        }
    }
}
