/*
 * Login message that Gson fills from the JSON keys command, client_name and auth_code.
 */
package tw.com.quarotor.gvwelcome.request

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("command")
    override val command: String,
    @SerializedName("client_name")
    val clientName: String,
    @SerializedName("auth_code")
    val authCode: String
) : RequestBase()
