package tw.com.quarotor.gvwelcome.response

import com.google.gson.annotations.SerializedName

/**
 * The error code of every reply. EnumTypeAdapterFactory sends each as the number in its
 * SerializedName, e.g. {"error":0}.
 */
enum class ResponseErrorCode {
    @SerializedName(value = "0")
    OK,
    @SerializedName(value = "1")
    LOGIN_FAIL,
    @SerializedName(value = "2")
    TOO_MANY_USER,
}
